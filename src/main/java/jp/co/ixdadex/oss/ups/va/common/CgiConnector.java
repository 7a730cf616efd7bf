/*
 * Talks to a UPS network card over HTTP or HTTPS: getCgiExecute reads named items, setCgiExecute
 * posts item values, and isConnectable probes the card with a single read. Both calls build a URL
 * from the node's port type, address and port, then go through execute. execute adds Basic auth,
 * retries I/O failures with a fresh client each time, checks the HTTP status, parses the XML reply
 * and requires its result element to equal the OK code. Timeout and retry count are fixed per
 * instance at construction, falling back to systemconfig. Connection and login problems surface as
 * CgiConnectException; a bad status, unreadable XML or a non-OK result surface as
 * CgiExecuteException.
 */
package jp.co.ixdadex.oss.ups.va.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.ixdadex.oss.ups.va.config.NwCardConfig;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.CgiConnectException;
import jp.co.ixdadex.oss.ups.va.exception.CgiExecuteException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.service.CipherService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * UPSネットワークカードのCGIクライアント.
 * <pre>
 * プロトコル:
 *  URL    : {scheme}://{ipAddress}[:{httpPort}]{path}
 *           scheme は httpPortType が "1" なら http, それ以外(未設定を含む)は https。
 *           httpPort が空なら既定ポート(80/443)。https は自己署名証明書を受け入れる。
 *  取得   : GET  /cgi-bin/get.cgi?name={項目名}&name={項目名}...  (UTF-8でURLエンコード)
 *  設定   : POST /cgi-bin/set.cgi  application/x-www-form-urlencoded; charset=UTF-8
 *           本文 {項目名}={値}&...  (null の値は空文字)
 *  認証   : HTTP Basic 認証(先行送信)。ユーザID・パスワードはノード情報の暗号文を
 *           CipherService.decrypt で復号したもの。ユーザIDが無ければヘッダを付けない。
 *  応答   : HTTP 200, XML
 *           &lt;response&gt;&lt;result&gt;1&lt;/result&gt;
 *             &lt;item&gt;&lt;name&gt;ups.model&lt;/name&gt;&lt;value&gt;...&lt;/value&gt;&lt;/item&gt;...&lt;/response&gt;
 *           result が NwCardConfig.CGI_RESULT_OK("1") なら正常。各 item は name と value を1つずつ持つ。
 *  例外   : 接続不可・タイムアウト(リトライ後)・HTTP 401/403 → CgiConnectException
 *           その他のHTTPステータス・解析不能な応答・result が "1" 以外 → CgiExecuteException
 * </pre>
 */
public class CgiConnector {

	/** 取得CGIのパス */
	public static final String CGI_GET_PATH = "/cgi-bin/get.cgi";
	/** 設定CGIのパス */
	public static final String CGI_SET_PATH = "/cgi-bin/set.cgi";
	/** 取得CGIの項目名パラメータ名 */
	private static final String PARAM_NAME = "name";
	/** HTTPを表すポート種別 */
	private static final String HTTP_PORT_TYPE_HTTP = "1";
	/** 疎通確認に使う項目 */
	private static final String CONNECTABLE_CHECK_NAME = "sys.product";

	private final SystemLogger systemLogger = SystemLogger.getInstance(CgiConnector.class);

	/** 接続先ノード */
	private final NodeInfoEntity node;
	/** タイムアウト(ミリ秒) */
	private final int timeoutMillisec;
	/** リトライ回数(初回を除く) */
	private final int retryCnt;

	/**
	 * コンストラクタ(タイムアウト・リトライ回数はsystemconfigの値).
	 *
	 * @param node ノード情報
	 */
	public CgiConnector(NodeInfoEntity node) {
		this(node, null, null);
	}

	/**
	 * コンストラクタ(リトライ回数はsystemconfigの値).
	 *
	 * @param node ノード情報
	 * @param timeoutMillisec タイムアウト(ミリ秒)。nullの場合はsystemconfigの値
	 */
	public CgiConnector(NodeInfoEntity node, Integer timeoutMillisec) {
		this(node, timeoutMillisec, null);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param node ノード情報
	 * @param timeoutMillisec タイムアウト(ミリ秒)。nullの場合はsystemconfigの cgi.timeoutMilliSec
	 * @param retryCnt リトライ回数。nullの場合はsystemconfigの cgi.retryCnt
	 */
	public CgiConnector(NodeInfoEntity node, Integer timeoutMillisec, Integer retryCnt) {
		this.node = node;
		ResourceBundle resourceBundle = null;
		// The bundle is loaded only when at least one value is missing; when both are given it
		// stays null and is never read, because each ternary takes the argument first.
		if (Objects.isNull(timeoutMillisec) || Objects.isNull(retryCnt)) {
			resourceBundle = ResourceBundle.getBundle("systemconfig");
		}
		// A non-numeric property value makes the constructor throw NumberFormatException.
		this.timeoutMillisec = Objects.nonNull(timeoutMillisec) ? timeoutMillisec
				: Integer.parseInt(resourceBundle.getString("cgi.timeoutMilliSec"));
		// retryCnt counts extra attempts, so 0 means a single request and 2 means up to three.
		this.retryCnt = Objects.nonNull(retryCnt) ? retryCnt
				: Integer.parseInt(resourceBundle.getString("cgi.retryCnt"));
	}

	/**
	 * 項目名を指定してカードから値を取得する.
	 *
	 * @param names 項目名のリスト
	 * @return 項目名と値のMap(カードが返さなかった項目は含まない)
	 * @throws CgiConnectException 接続できない場合
	 * @throws CgiExecuteException CGIの実行に失敗した場合
	 */
	public Map<String, String> getCgiExecute(List<String> names) throws CgiConnectException, CgiExecuteException {
		String url = getUrl(CGI_GET_PATH);
		HttpGet request;
		try {
			URIBuilder uriBuilder = new URIBuilder(url);
			// Each name becomes its own repeated parameter, e.g. [ups.model, sys.product] gives
			// get.cgi?name=ups.model&name=sys.product.
			for (String name : names) {
				uriBuilder.addParameter(PARAM_NAME, name);
			}
			request = new HttpGet(uriBuilder.build());
		} catch (Exception e) {
			// A URL that cannot be built, for example from a malformed address or port, is
			// reported as a connect failure rather than an execute failure.
			throw new CgiConnectException(e, url);
		}

		Document document = execute(request, url);

		// LinkedHashMap keeps the requested order, and a name requested twice is stored only once.
		Map<String, String> result = new LinkedHashMap<>();
		try {
			for (String name : names) {
				// Values are paired with names by position: the index of the matching name element
				// selects the value element, which relies on every item carrying exactly one of
				// each.
				int index = XmlEditor.searchIndex(document, "name", name);
				// A negative index means the card did not return that item, so it is left out
				// instead of being mapped to null or empty.
				if (index >= 0) {
					result.put(name, readValue(document, index));
				}
			}
		} catch (Exception e) {
			systemLogger.error("CGI reply is not readable : " + url, e);
			throw new CgiExecuteException(url);
		}
		return result;
	}

	/**
	 * 項目名と値を指定してカードに設定する.
	 *
	 * @param parameter 項目名と値のMap(nullの値は空文字として送る)
	 * @return true:設定成功(失敗時は例外)
	 * @throws CgiConnectException 接続できない場合
	 * @throws CgiExecuteException CGIの実行に失敗した場合
	 */
	public boolean setCgiExecute(Map<String, String> parameter) throws CgiConnectException, CgiExecuteException {
		String url = getUrl(CGI_SET_PATH);
		List<NameValuePair> form = new ArrayList<>();
		// Null values are sent as empty strings; the map's iteration order decides the field order
		// in the body.
		parameter.forEach((name, value) -> form.add(new BasicNameValuePair(name, Objects.toString(value, ""))));
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

		// The parsed reply is discarded, because execute has already thrown if the status or
		// result was not OK, so reaching the return means success.
		execute(request, url);
		return true;
	}

	/**
	 * カードに接続・ログインできるか確認する(sys.productを取得する).
	 *
	 * @return true:接続可能
	 */
	public boolean isConnectable() {
		try {
			// sys.product is fetched only to prove that the card answers and accepts the
			// credentials; its value is ignored.
			getCgiExecute(List.of(CONNECTABLE_CHECK_NAME));
			return true;
		} catch (CgiConnectException e) {
			systemLogger.warn("CGI not connectable : " + e.getUrl());
		} catch (CgiExecuteException e) {
			systemLogger.warn("CGI execute error : " + e.getUrl());
		}
		return false;
	}

	/**
	 * リクエストを送り、応答のXMLを返す。接続エラーはリトライ回数まで再試行する.
	 */
	private Document execute(HttpRequestBase request, String url) throws CgiConnectException, CgiExecuteException {
		// One timeout value drives connecting, waiting for a connection from the pool and reading
		// the socket.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(timeoutMillisec)
				.setConnectionRequestTimeout(timeoutMillisec)
				.setSocketTimeout(timeoutMillisec)
				.build();
		request.setConfig(requestConfig);
		String authorization = getAuthorization();
		if (Objects.nonNull(authorization)) {
			request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
		}

		int statusCode = 0;
		byte[] body = null;
		IOException lastException = null;
		// i runs from 0 to retryCnt inclusive, so retryCnt 2 logs attempts 1/3, 2/3 and 3/3.
		for (int i = 0; i <= retryCnt; i++) {
			// A new client is built for each attempt and closed with the response; the body is
			// copied to a byte array before the close.
			try (CloseableHttpClient client = createClient();
					CloseableHttpResponse response = client.execute(request)) {
				statusCode = response.getStatusLine().getStatusCode();
				// A reply with no entity becomes an empty body, which then fails XML parsing and
				// raises CgiExecuteException.
				body = Objects.isNull(response.getEntity()) ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
				// Clearing the saved exception on success keeps an earlier failed attempt from
				// being thrown below.
				lastException = null;
				break;
			} catch (IOException e) {
				lastException = e;
				systemLogger.warn("CGI connect failed (" + (i + 1) + "/" + (retryCnt + 1) + ") : " + url + " " + e);
			} catch (Exception e) {
				throw new CgiConnectException(e, url);
			}
		}
		// This is still set only if every attempt threw IOException, and the last one is wrapped.
		if (Objects.nonNull(lastException)) {
			throw new CgiConnectException(lastException, url);
		}

		// 401 and 403 are checked before the 200 check, so bad credentials count as a connect
		// problem, which isConnectable logs as not connectable.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
			systemLogger.warn("CGI login failed (HTTP " + statusCode + ") : " + url);
			throw new CgiConnectException(url);
		}
		// Any other non-200 status, including a 3xx because redirect handling is off, becomes an
		// execute error.
		if (statusCode != HttpStatus.SC_OK) {
			systemLogger.warn("CGI HTTP status " + statusCode + " : " + url);
			throw new CgiExecuteException(url);
		}

		Document document;
		String result;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings stop the parser from fetching external entities or DTDs named in the
			// reply, so parsing uses only the received bytes.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(body));
			result = XmlEditor.read(document, "result");
		} catch (Exception e) {
			systemLogger.error("CGI reply is not readable : " + url, e);
			throw new CgiExecuteException(url);
		}
		// Comparing from the constant side means a null result also fails the check.
		if (!NwCardConfig.CGI_RESULT_OK.equals(result)) {
			systemLogger.warn("CGI result " + result + " : " + url);
			throw new CgiExecuteException(url);
		}
		return document;
	}

	/**
	 * index番目のvalueを読む。空要素(&lt;value/&gt;)は空文字.
	 */
	private String readValue(Document document, int index) throws Exception {
		// getElementsByTagName searches all descendants in document order, matching the order of
		// the index found for the name element.
		Element value = (Element) document.getDocumentElement().getElementsByTagName("value").item(index);
		// An empty value element has no child node, so it is returned here as an empty string
		// instead of being passed to XmlEditor.read.
		if (Objects.nonNull(value) && !value.hasChildNodes()) {
			return "";
		}
		return XmlEditor.read(document, "value", index);
	}

	/**
	 * Basic認証ヘッダの値(ユーザIDが無い場合はnull).
	 */
	private String getAuthorization() {
		// The stored user ID and password are ciphertext, and decrypt is only called on non-empty
		// values.
		String userId = StringUtils.isEmpty(node.getUserId()) ? null : CipherService.decrypt(node.getUserId());
		// With no user ID, no Authorization header is sent at all, even if a password is stored.
		if (StringUtils.isEmpty(userId)) {
			return null;
		}
		String password = StringUtils.isEmpty(node.getPassword()) ? "" : CipherService.decrypt(node.getPassword());
		// Example: user admin and password pw give admin:pw, which is sent as Basic YWRtaW46cHc=.
		String credentials = userId + ":" + Objects.toString(password, "");
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 接続先のURL(クエリなし).
	 */
	private String getUrl(String path) {
		// Only port type "1" selects http; null, empty or any other value selects https.
		String scheme = HTTP_PORT_TYPE_HTTP.equals(node.getHttpPortType()) ? "http" : "https";
		StringBuilder url = new StringBuilder(scheme).append("://").append(node.getIpAddress());
		if (StringUtils.isNotBlank(node.getHttpPort())) {
			url.append(":").append(node.getHttpPort().trim());
		}
		return url.append(path).toString();
	}

	/**
	 * 自己署名証明書を受け入れるHTTPクライアント(リトライはこのクラスで行う).
	 */
	private CloseableHttpClient createClient() throws Exception {
		SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
		// Automatic retries are off so that only the loop in execute controls the attempt count,
		// and redirects are off so a 3xx reply is seen as a non-200 status.
		return HttpClients.custom()
				.setSSLContext(sslContext)
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
				.disableAutomaticRetries()
				.disableRedirectHandling()
				.build();
	}
}
