/*
 * Rebuilds the file that the network-card monitoring daemon reads, then tells the daemon to
 * restart. First it writes an XML document with one ip element per node returned by
 * NwCardUtilsService to the path held under "nwcard.ipsfilepath" in the systemconfig bundle, then
 * it sends a socket event to the address under "socket.send.ip". The file is written before the
 * event is sent, so the restart sees the new list. Any failure surfaces as
 * VirtuAttendantException, with a separate error code for a socket timeout.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.common.SocketSender;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.SocketEventDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ネットワークカード監視デーモン再起動サービスクラス
 *
 */
@Service
public class RestartNwCardDaemonService {
	
	/** メッセージソースクラス */
	@Autowired
	private SimpleMessageSource messageSource;
	
	/** ネットワークカードインターフェースサービス */
	@Autowired
	private NwCardUtilsService nwCardUtilsService;
	
	/** SystemLoggerクラス */
	private final SystemLogger systemLogger = SystemLogger.getInstance(RestartNwCardDaemonService.class);
	
	/** リソースバンドルクラス */
	ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");


	/**
	 * コンストラクタ
	 */
	public RestartNwCardDaemonService() {

	}

	/**
	 * サービス処理を実行します。
	 * @return 処理結果
	 * @throws VirtuAttendantException 処理失敗時
	 */
	public boolean execute() throws VirtuAttendantException {
		// If writing the file throws, the restart event is never sent.
		try {
			// 監視ファイルを作成する
			outputNwCardIpConfig();
			
			// デーモンを再起動する
			restartDaemon();
			
			return true;
			
		} catch (SocketTimeoutException e) {
			// ソケットタイムアウト時
			String errorcode = "NW000002";
			// This branch passes an extra "" argument when looking up the message, while the
			// generic branch below passes none.
			systemLogger.error(errorcode, messageSource.getMessage(errorcode,""),e);
			throw new VirtuAttendantException(messageSource.getMessage(errorcode,""),errorcode);
			
		} catch (Exception e) {
			// NW カード監視デーモンの再起動に失敗しました。
			String errorcode = "NW008001";
			systemLogger.error(errorcode,messageSource.getMessage(errorcode),e);
			throw new VirtuAttendantException(messageSource.getMessage(errorcode),errorcode);
		}
		
	}
	
	/**
	 * ネットワークカード監視デーモン再起動のために
	 * 監視ファイルを作成する
	 */
	private void outputNwCardIpConfig() throws NumberFormatException, Exception {
		
		//ドキュメントビルダーファクトリを生成
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //ドキュメントビルダーを生成
        DocumentBuilder builder = dbf.newDocumentBuilder();
        //新しいDocumentオブジェクトを生成
        Document document = builder.newDocument();
        //要素を追加
        Element nWCardIps = document.createElement("nwCardIps");
        //接続情報を取得
        NwCardConnectionInfoDto nwCardConnectionInfoDto = nwCardUtilsService.getNwCardConnectionInfo();
        nwCardConnectionInfoDto.getNodeList().stream().forEach((NodeInfoEntity node)->{
        	// 内容は<ip>Nic-IP-address</ip>
        	Element ip = document.createElement("ip");
			ip.setTextContent(node.getIpAddress());
			nWCardIps.appendChild(ip);
        });
        // The root is attached after its children are added. A Document accepts only one root
        // element.
        document.appendChild(nWCardIps);
        //DOMソースを取得
        DOMSource source = new DOMSource(document);
        
        //出力先ファイルを設定
        FileOutputStream out = new FileOutputStream(resourceBundle.getString("nwcard.ipsfilepath"));
        // Opening the stream truncates the file, so it holds only this run's list.
        StreamResult result = new StreamResult(out);
        //トランスフォーマを生成
        Transformer t = TransformerFactory.newInstance().newTransformer();
        //出力方法を指定
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        //タグ内の改行を指定
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        //エンコードを指定
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        //XML生成：本メソッドを呼び出すことで、XMLの生成は完了
        t.transform(source, result);
        
        //ファイルを閉じる
        out.close();

	}

	/**
	 * デーモンを再起動する
	 */
	public void restartDaemon() throws Exception {
		// デーモン再起動のためのSocket通信を実施
		String SOCKET_SEND_ADDRESS = resourceBundle.getString("socket.send.ip");
		// Reads the target address from the systemconfig bundle on each call. A missing key throws
		// MissingResourceException, which execute reports under its generic error code.
		SocketSender socketSender = new SocketSender(
				SOCKET_SEND_ADDRESS, 10000);
		SocketEventDto sendSocketEventDto = new SocketEventDto(
				90, "", "");
		// Errors thrown by send, including SocketTimeoutException, propagate to execute, which
		// maps them to error codes.
		socketSender.send(sendSocketEventDto);
	}

}
