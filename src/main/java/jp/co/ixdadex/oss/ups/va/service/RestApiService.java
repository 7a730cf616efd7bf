/*
 * Wraps Spring RestTemplate calls to two kinds of management server. Prism calls authenticate with
 * a Basic header built from a user ID and password, while VCSA calls send a session ID in the
 * vmware-api-session-id header, which postSessionVcsa obtains and deleteSessionVcsa releases. Each
 * request goes through restExchange or restExchangeWithReadTimeout, which retry once when the
 * failure was caused by a timeout. Each method maps the outcome to an HTTP status string: the real
 * code on a response or an HttpStatusCodeException, and "600" for any other exception. Query
 * methods parse the JSON body with Jackson into a DTO that carries this status, and the others
 * return only the status.
 */
package jp.co.ixdadex.oss.ups.va.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import jp.co.ixdadex.oss.ups.va.dto.Entities;
import jp.co.ixdadex.oss.ups.va.dto.RestApiInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaRestApiIdentityDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaRestApiInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.VcsaSessionRestApiDto;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * RestAPIServiceクラス
 *
 */
@Service
public class RestApiService {

	/** API 応答情報 : 電源状態 ON */
	public static final String API_STATE_ON = "on";
	

	/** REST呼び出し用テンプレート */
	@Autowired
	@Qualifier("restTemplate")
	RestTemplate restTemplate;

	/** REST呼び出し用テンプレート (restTemplateWithReadTimeout) */
	@Autowired
	@Qualifier("restTemplateWithReadTimeout")
	RestTemplate restTemplateWithReadTimeout;
	
	/** ログ開始 */
	public static final String LOG_START = "start";
	/** ログ終了 */
	public static final String LOG_END = "end";
	/** SystemLogger */
	private static SystemLogger systemLogger = SystemLogger.getInstance(RestApiService.class);

	/**
	 * Prism運用管理サーバからVM情報を取得します。
	 * @param  uri API URI
	 * @param  userId API 実行ユーザーID
	 * @param  password API 実行ユーザーPassword
	 * @return API応答情報
	 */
	public RestApiInfoDto getPrismInfo(String uri, String userId, String password) {
		// prismNicsUrlはnullを設定
		return getPrismInfo(uri, null, userId, password);
	}
	/**
	 * Prism運用管理サーバからVM情報を取得します。
	 * @param  uri API URI
	 * @param  prismNicsUrl VMのNIC情報API URI
	 * @param  userId API 実行ユーザーID
	 * @param  password API 実行ユーザーPassword
	 * @return API応答情報
	 */
	public RestApiInfoDto getPrismInfo(String uri, String prismNicsUrl, String userId, String password) {
		// machineIdはnullを設定（絞り込みなし）
		return getPrismInfo(uri, prismNicsUrl, userId, password, null);
	}
	
	/**
	 * Prism運用管理サーバからVM情報を取得します。
	 * @param  uri API URI
	 * @param  prismNicsUrl VMのNIC情報API URI
	 * @param  userId API 実行ユーザーID
	 * @param  password API 実行ユーザーPassword
	 * @param  machineId 対象を絞り込むときのUUID（nullは無効）
	 * @return API応答情報
	 */
	public RestApiInfoDto getPrismInfo(String uri, String prismNicsUrl, String userId, String password,String machineId) {
		// Holds the most recently formatted NIC URL, rebuilt for each VM that qualifies in the
		// loop below.
		String urlSecond =null;
		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);;

		// logging arguments
		StringBuilder args = new StringBuilder();
		// The password is masked here, but the URIs and the user ID are written to the debug log
		// as given.
		args.append("uri:");
		args.append(uri);
		args.append(" prismNicsUrl:");
		args.append(prismNicsUrl);
		args.append(" userId:");
		args.append(userId);
		args.append(" password:");
		args.append("***");
		systemLogger.debug(methodName, args.toString());

		// Builds the Basic credential: "user:pass" is encoded to Base64 using the platform default
		// charset, so non-ASCII credentials depend on that charset.
		String auth = userId + ":" + password;
		byte[] encodedBytes = Base64.getEncoder().encode(auth.getBytes());
		auth = new String(encodedBytes);

		HttpHeaders headers = new HttpHeaders();
		// The same header set is reused for the list request and for every NIC request.
		headers.add(HttpHeaders.AUTHORIZATION, "Basic " + auth);
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		// Every path through the try and catch blocks assigns this, so a non-null DTO is returned
		// even on failure.
		RestApiInfoDto restApiInfoDto = null;
		RestApiInfoDto restApiInfoSecondDto = null;
		try {
			// Request URL,ヘッダ
			requestEntity = new RequestEntity<>("", headers, HttpMethod.GET, new URI(uri));
			// レストAPIを呼び出す
			response = restExchange(requestEntity, String.class);
			// The full response body is written to the debug log.
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			// API応答情報を設定
			// JSONデータを読み込んでDtoに変換
			ObjectMapper mapper = new ObjectMapper();
			// A body of JSON null makes readValue return null, and the next line then throws
			// NullPointerException, which the generic catch turns into status 600.
			restApiInfoDto = mapper.readValue(response.getBody(), RestApiInfoDto.class);
			// Http Status設定
			restApiInfoDto.setHttpStatus(String.valueOf(response.getStatusCodeValue()));
			// The second stage runs only when a NIC URL pattern is supplied. Without one, the VM
			// list from the first call is returned unchanged.
			if (prismNicsUrl != null) {
				List<Entities> entitiesList = restApiInfoDto.getEntities();
				if (entitiesList != null ) {
					for (Entities entities : entitiesList) {
						
						// An empty or null machineId selects every VM, and otherwise only the VM
						// with that exact UUID. Either way the VM must report power_state exactly
						// "on" (case-sensitive). VMs that are skipped keep whatever ip_address the
						// first response gave them.
						if ((StringUtils.isEmpty(machineId) || machineId.equals(entities.getUuid()))&&
								API_STATE_ON.equals(entities.getPower_state())) {
							// The pattern's {0} is filled with an empty string and {1} with the VM
							// UUID. For example, ".../vms/{0}{1}/nics" with UUID "abc" becomes
							// ".../vms/abc/nics". MessageFormat also treats single quotes in the
							// pattern as quoting.
							urlSecond = MessageFormat.format(prismNicsUrl,
									"", entities.getUuid());
							
							// Request URL,ヘッダ
							requestEntity = new RequestEntity<>("", headers, HttpMethod.GET, new URI(urlSecond));
							// レストAPIを呼び出す
							response = restExchange(requestEntity, String.class);
							
							systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
							systemLogger.debug("Body [" + response.getBody() + "]");
							// API応答情報を設定
							// JSONデータを読み込んでDtoに変換
							ObjectMapper mapperSecond = new ObjectMapper();
							// A failure in any NIC call or parse jumps to the catch blocks, which
							// replace restApiInfoDto with an empty DTO, so VM data already
							// gathered is lost.
							restApiInfoSecondDto = mapperSecond.readValue(response.getBody(), RestApiInfoDto.class);
							List<Entities> entitiesSecondList = restApiInfoSecondDto.getEntities();
							// A null NIC entity list throws NullPointerException and ends in
							// status 600. An empty list leaves the VM's address untouched.
							for (Entities entitiesSecond : entitiesSecondList) {
								// Each NIC overwrites the same field, so a VM with several NICs
								// keeps the ip_address of the last one listed.
								entities.setIp_address(entitiesSecond.getIp_address());
							}
						}
					}
				}
			}
		} catch (HttpStatusCodeException e) {
			// RestTemplate throws HttpStatusCodeException for 4xx and 5xx responses, so the
			// server's status code is kept rather than collapsed to 600.
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			restApiInfoDto = new RestApiInfoDto();
			restApiInfoDto.setHttpStatus(String.valueOf(e.getStatusCode().value()));

		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			restApiInfoDto = new RestApiInfoDto();
			// "600" marks failures that produced no HTTP status, such as URI syntax errors, I/O
			// errors that survive the retry, and JSON parse errors.
			restApiInfoDto.setHttpStatus("600");
		}

		systemLogger.debug(methodName, LOG_END);
		return restApiInfoDto;
	}

	/**
	 * Prism運用管理サーバにVMを制御します。
	 * @param  uri API URI
	 * @param  userId API 実行ユーザーID
	 * @param  password API 実行ユーザーPassword
	 * @param  request API Request Param
	 * @return HTTP ステータスコード
	 */
	public String postPrism(String uri, String userId, String password, String request) {
		// The two-argument overload defaults the method to POST. The five-argument form also
		// allows PUT, DELETE and so on with the same Basic authentication.
		return postPrism(uri, userId, password, request, HttpMethod.POST);
	}

	/**
	 * Prism運用管理サーバにVMを制御します。
	 * @param  uri API URI
	 * @param  userId API 実行ユーザーID
	 * @param  password API 実行ユーザーPassword
	 * @param  request API Request Param
	 * @param  httpMethod HTTPメッソド
	 * @return HTTP ステータスコード
	 */
	public String postPrism(String uri, String userId, String password, String request, HttpMethod httpMethod) {
		// Declared outside the try only for scoping. A malformed uri throws URISyntaxException
		// inside the try and yields "600".
		URI requestUri = null;
		String httpStatus = "";

		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" userId:");
		args.append(userId);
		args.append(" password:");
		args.append("***");
		args.append(" request:");
		args.append(request);
		args.append(" httpMethod:");
		// httpMethod must not be null: toString here runs before the try, so a null would throw to
		// the caller instead of becoming "600".
		args.append(httpMethod.toString());
		systemLogger.debug(methodName, args.toString());

		String auth = userId + ":" + password;
		byte[] encodedBytes = Base64.getEncoder().encode(auth.getBytes());
		auth = new String(encodedBytes);

		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.AUTHORIZATION, "Basic " + auth);
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		try {
			// Request URL,ボディ,ヘッダ
			requestUri = new URI(uri);
			// Unlike the GET methods, the caller's request string is sent as the body, with a JSON
			// content type.
			requestEntity = new RequestEntity<>(request, headers, httpMethod, requestUri);
			// レストAPIを呼び出す		
			response = restExchange(requestEntity, String.class);
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			// Only the status is returned. The response body is logged at debug level and
			// otherwise discarded.
			httpStatus = String.valueOf(response.getStatusCodeValue());
		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			httpStatus = String.valueOf(e.getStatusCode().value());
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			httpStatus = "600";
		}
		systemLogger.debug(methodName, "httpStatus:" + httpStatus);
		systemLogger.debug(methodName, LOG_END);
		return httpStatus;	
	}

	/**
	 * VCSAからSessionIdを取得します。
	 * @param  uri API URI
	 * @param  userId API 実行ユーザーID
	 * @param  password API 実行ユーザーPassword
	 * @return API応答情報
	 */
	public VcsaSessionRestApiDto postSessionVcsa(String uri, String userId, String password) {
		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" userId:");
		args.append(userId);
		args.append(" password:");
		args.append("***");
		systemLogger.debug(methodName, args.toString());

		String auth = userId + ":" + password;
		byte[] encodedBytes = Base64.getEncoder().encode(auth.getBytes());
		auth = new String(encodedBytes);

		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.AUTHORIZATION, "Basic " + auth);
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		// Callers read the session ID from this DTO and pass it to the VCSA methods below, which
		// send it as vmware-api-session-id.
		VcsaSessionRestApiDto vcsaSessionRestApiDto = null;
		try {
			// Request URL,ボディ,ヘッダ
			requestEntity = new RequestEntity<>("", headers, HttpMethod.POST, new URI(uri));
			// レストAPIを呼び出す
			response = restExchange(requestEntity, String.class);
			// The body is masked in the log because it contains the new session ID.
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			// ボディにはSessionIdが含まれるためマスクして出力
			systemLogger.debug("Body [***]");
			// API応答情報を設定
			// JSONデータを読み込んでDtoに変換
			ObjectMapper mapper = new ObjectMapper();
			// As in getPrismInfo, a null parse result throws on the next line and is reported as
			// "600".
			vcsaSessionRestApiDto = mapper.readValue(response.getBody(), VcsaSessionRestApiDto.class);
			// Http Status設定
			vcsaSessionRestApiDto.setHttpStatus(String.valueOf(response.getStatusCodeValue()));

		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaSessionRestApiDto = new VcsaSessionRestApiDto();
			vcsaSessionRestApiDto.setHttpStatus(String.valueOf(e.getStatusCode().value()));
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaSessionRestApiDto = new VcsaSessionRestApiDto();
			vcsaSessionRestApiDto.setHttpStatus("600");
		}

		systemLogger.debug(methodName, LOG_END);
		return vcsaSessionRestApiDto;
	}

	/**
	 * VCSAからSessionIdを削除します。
	 * @param  uri API URI
	 * @param  sessionId API 実行SessionID
	 * @return API応答情報
	 */
	public VcsaSessionRestApiDto deleteSessionVcsa(String uri, String sessionId) {
		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" sessionId:");
		args.append("***");
		systemLogger.debug(methodName, args.toString());

		HttpHeaders headers = new HttpHeaders();
		// The session to delete is identified only by this header. No Basic credentials are sent.
		headers.add("vmware-api-session-id", sessionId);
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		// Created up front, unlike in the other methods, because a DELETE response is not parsed
		// and only its status is stored.
		VcsaSessionRestApiDto vcsaSessionRestApiDto = new VcsaSessionRestApiDto();
		try {
			// Request URL,ボディ,ヘッダ
			requestEntity = new RequestEntity<>("", headers, HttpMethod.DELETE, new URI(uri));
			// レストAPIを呼び出す
			response = restExchange(requestEntity, String.class);
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			vcsaSessionRestApiDto.setHttpStatus(String.valueOf(response.getStatusCodeValue()));
		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaSessionRestApiDto = new VcsaSessionRestApiDto();
			// A fresh DTO is created even though one already exists. In either case the caller
			// sees only the status.
			vcsaSessionRestApiDto.setHttpStatus(String.valueOf(e.getStatusCode().value()));

		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaSessionRestApiDto = new VcsaSessionRestApiDto();
			vcsaSessionRestApiDto.setHttpStatus("600");
		}

		systemLogger.debug(methodName, LOG_END);
		return vcsaSessionRestApiDto;
	}

	/**
	 * VCSAから稼働しているホストサーバ一覧の情報を取得します。
	 * @param  uri API URI
	 * @param  sessionId API 実行SessionID
	 * @return API応答情報
	 */
	public VcsaRestApiInfoDto getVcsaInfo(String uri, String sessionId) {
		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" sessionId:");
		args.append("***");
		systemLogger.debug(methodName, args.toString());

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		// Uses the same session header as deleteSessionVcsa. A missing or expired session comes
		// back as the server's status through HttpStatusCodeException.
		headers.add("vmware-api-session-id", sessionId);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		VcsaRestApiInfoDto vcsaRestApiInfoDto = null;
		try {
			// Request URL,ボディ,ヘッダ
			requestEntity = new RequestEntity<>("", headers, HttpMethod.GET, new URI(uri));
			// レストAPIを呼び出す
			response = restExchange(requestEntity, String.class);
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			// API応答情報を設定
			// JSONデータを読み込んでDtoに変換
			ObjectMapper mapper = new ObjectMapper();
			// The raw JSON is mapped by Jackson onto VcsaRestApiInfoDto, so how unknown fields are
			// handled depends on that DTO's annotations.
			vcsaRestApiInfoDto = mapper.readValue(response.getBody(), VcsaRestApiInfoDto.class);
			// Http Status設定
			vcsaRestApiInfoDto.setHttpStatus(String.valueOf(response.getStatusCodeValue()));

		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaRestApiInfoDto = new VcsaRestApiInfoDto();
			vcsaRestApiInfoDto.setHttpStatus(String.valueOf(e.getStatusCode().value()));
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaRestApiInfoDto = new VcsaRestApiInfoDto();
			vcsaRestApiInfoDto.setHttpStatus("600");
		}

		systemLogger.debug(methodName, LOG_END);
		return vcsaRestApiInfoDto;
	}

	/**
	 * VCSAからマシンIDを取得します
	 * @param  uri API URI
	 * @param  sessionId API 実行SessionID
	 * @return API応答情報
	 */
	public VcsaRestApiIdentityDto getVcsaIdentityInfo(String uri, String sessionId) {
		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" sessionId:");
		args.append("***");
		systemLogger.debug(methodName, args.toString());

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		headers.add("vmware-api-session-id", sessionId);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		VcsaRestApiIdentityDto vcsaRestApiIdentityDto = null;
		try {
			// Request URL,ボディ,ヘッダ
			requestEntity = new RequestEntity<>("", headers, HttpMethod.GET, new URI(uri));
			// レストAPIを呼び出す
			response = restExchange(requestEntity, String.class);
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			// API応答情報を設定
			// JSONデータを読み込んでDtoに変換
			ObjectMapper mapper = new ObjectMapper();
			// Same flow as getVcsaInfo, but the body is mapped onto VcsaRestApiIdentityDto.
			vcsaRestApiIdentityDto = mapper.readValue(response.getBody(), VcsaRestApiIdentityDto.class);
			// Http Status設定
			vcsaRestApiIdentityDto.setHttpStatus(String.valueOf(response.getStatusCodeValue()));

		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaRestApiIdentityDto = new VcsaRestApiIdentityDto();
			vcsaRestApiIdentityDto.setHttpStatus(String.valueOf(e.getStatusCode().value()));
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			// HTTP ステータスコード設定
			vcsaRestApiIdentityDto = new VcsaRestApiIdentityDto();
			vcsaRestApiIdentityDto.setHttpStatus("600");
		}

		systemLogger.debug(methodName, LOG_END);
		return vcsaRestApiIdentityDto;
	}

	/**
	 * VCSAに対して様々なREST APIでアクセスします。
	 * @param  uri API URI
	 * @param  httpMethod HTTPメソッド(GET/POST等）
	 * @param  request API Request Param
	 * @param  sessionId API 実行SessionID
	 * @return HTTPステータスコード　
	 */
	public String vcsa(String uri, HttpMethod httpMethod, String request, String sessionId) {
		// Generic VCSA call: any method and optional body, with the session header. It returns
		// only the status string, "600" for non-HTTP failures.
		URI requestUri = null;
		String httpStatus = "";

		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" sessionId:");
		args.append("***");
		args.append(" request:");
		args.append(request);
		args.append(" httpMethod:");
		// httpMethod must not be null, because this call is outside the try.
		args.append(httpMethod.toString());
		systemLogger.debug(methodName, args.toString());

		HttpHeaders headers = new HttpHeaders();
		headers.add("vmware-api-session-id", sessionId);
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		try {
			// Request URL,ボディ,ヘッダ
			requestUri = new URI(uri);
			requestEntity = new RequestEntity<>(request, headers, httpMethod, requestUri);
			// レストAPIを呼び出す
			response = restExchange(requestEntity, String.class);
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			httpStatus = String.valueOf(response.getStatusCodeValue());
		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			httpStatus = String.valueOf(e.getStatusCode().value());
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			// Behaves like the literal "600" used in the Prism methods.
			httpStatus = String.valueOf("600");
		}

		systemLogger.debug(methodName, "httpStatus:" + httpStatus);
		systemLogger.debug(methodName, LOG_END);
		return httpStatus;
	}

	/**
	 * VCSAに対して様々なREST APIでアクセスします。
	 * (restTemplateWithReadTimeoutを使用)
	 * @param  uri API URI
	 * @param  httpMethod HTTPメソッド(GET/POST等）
	 * @param  request API Request Param
	 * @param  sessionId API 実行SessionID
	 * @return HTTPステータスコード　
	 */
	public String vcsaWithReadTimeout(String uri, HttpMethod httpMethod, String request, String sessionId) {
		// Identical to vcsa except that the request goes through the restTemplateWithReadTimeout
		// bean, so only that template's timeout settings differ.
		URI requestUri = null;
		String httpStatus = "";

		// Method
		String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// logging arguments
		StringBuilder args = new StringBuilder();
		args.append("uri:");
		args.append(uri);
		args.append(" sessionId:");
		args.append("***");
		args.append(" request:");
		args.append(request);
		args.append(" httpMethod:");
		args.append(httpMethod.toString());
		systemLogger.debug(methodName, args.toString());

		HttpHeaders headers = new HttpHeaders();
		headers.add("vmware-api-session-id", sessionId);
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		RequestEntity<?> requestEntity;
		ResponseEntity<String> response;
		try {
			// Request URL,ボディ,ヘッダ
			requestUri = new URI(uri);
			requestEntity = new RequestEntity<>(request, headers, httpMethod, requestUri);
			// restTemplateWithReadTimeoutを使用するREST呼び出しを行う
			response = restExchangeWithReadTimeout(requestEntity, String.class);
			systemLogger.debug("StatusCodeValue [" + response.getStatusCodeValue() + "]");
			systemLogger.debug("Body [" + response.getBody() + "]");
			// A read timeout that also fails on retry is not HttpStatusCodeException, so it
			// reaches the generic catch and yields "600".
			httpStatus = String.valueOf(response.getStatusCodeValue());
		} catch (HttpStatusCodeException e) {
			systemLogger.error(e.getMessage(), e);
			httpStatus = String.valueOf(e.getStatusCode().value());
		} catch (Exception e) {
			systemLogger.error(e.getMessage(), e);
			httpStatus = String.valueOf("600");
		}

		systemLogger.debug(methodName, "httpStatus:" + httpStatus);
		systemLogger.debug(methodName, LOG_END);
		return httpStatus;
	}

	/**
	 * REST API呼び出し
	 * @param  requestEntity リクエスト情報
	 * @param  clazz レスポンスボディ型
	 * @return レスポンス情報
	 */
	private ResponseEntity<String> restExchange(RequestEntity<?> requestEntity, Class<String> clazz) {
		// リトライ処理あり
		try {
			// Used by every public method except vcsaWithReadTimeout. Any exception that is not
			// retried is rethrown unchanged, so callers can still tell HTTP errors apart from
			// other failures.
			return restTemplate.exchange(requestEntity, clazz);
		} catch (Exception e) {
			// RestTemplate wraps I/O failures in ResourceAccessException, so the timeout type is
			// found in the cause rather than in e itself.
			Throwable cause = e.getCause();
			// Matches the exact class with equals, so subclasses of these three timeout types are
			// not retried. HttpStatusCodeException normally has no cause and is rethrown at once.
			if (Objects.nonNull(cause) &&
					(SocketTimeoutException.class.equals(cause.getClass()) ||
							ConnectTimeoutException.class.equals(cause.getClass()) ||
							ConnectionPoolTimeoutException.class.equals(cause.getClass()))) {
				// 以下の例外の場合は1秒待って1回だけリトライ
				// SocketTimeoutException or ConnectTimeoutException or ConnectionPoolTimeoutException
				systemLogger.error(e.getMessage(), e);
				try {
					// Waits one second before the single retry. An interruption during the sleep
					// is ignored and the retry still runs.
					Thread.sleep(1000);
				} catch (Exception e1) {
				}
				systemLogger.debug("retry:" + requestEntity.getUrl().toString());
				// The second attempt is not wrapped, so a repeated timeout propagates to the
				// caller's catch blocks.
				return restTemplate.exchange(requestEntity, clazz);
			}
			// 再スロー
			throw e;
		}
	}
	/**
	 * REST API呼び出し
	 * restTemplateWithReadTimeoutを使用する
	 * @param  requestEntity リクエスト情報
	 * @param  clazz レスポンスボディ型
	 * @return レスポンス情報
	 */
	private ResponseEntity<String> restExchangeWithReadTimeout(RequestEntity<?> requestEntity, Class<String> clazz) {
		// リトライ処理あり
		try {
			// Same one-retry rule as restExchange, applied to the restTemplateWithReadTimeout
			// bean.
			return restTemplateWithReadTimeout.exchange(requestEntity, clazz);
		} catch (Exception e) {
			Throwable cause = e.getCause();
			// The cause check is identical to restExchange: exact class match on the three timeout
			// types, and anything else is rethrown.
			if (Objects.nonNull(cause) &&
					(SocketTimeoutException.class.equals(cause.getClass()) ||
							ConnectTimeoutException.class.equals(cause.getClass()) ||
							ConnectionPoolTimeoutException.class.equals(cause.getClass()))) {
				// 以下の例外の場合は1秒待って1回だけリトライ
				// SocketTimeoutException or ConnectTimeoutException or ConnectionPoolTimeoutException
				systemLogger.error(e.getMessage(), e);
				try {
					Thread.sleep(1000);
				} catch (Exception e1) {
				}
				systemLogger.debug("retry:" + requestEntity.getUrl().toString());
				// The retry uses the same template, so it is subject to the same read timeout.
				return restTemplateWithReadTimeout.exchange(requestEntity, clazz);
			}
			// 再スロー
			throw e;
		}
	}

}
