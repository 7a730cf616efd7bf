/*
 * Receives one JSON event per call over TCP. socketReceive listens on the fixed port, accepts a
 * single connection, reads one chunk and decodes it as UTF-8, and receive maps that text to a
 * SocketEventDto. The listener exists only while a call runs. The accept timeout from systemconfig
 * applies only when the caller asks for it.
 */
package jp.co.ixdadex.oss.ups.va.common;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.config.NwCardConfig;
import jp.co.ixdadex.oss.ups.va.dto.SocketEventDto;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

public class SocketEventReceiver {
	private final SystemLogger systemLogger = SystemLogger.getInstance(SocketEventReceiver.class);

	/** 接続ポート */
	private final int port;
	/** タイムアウト時間(ミリ秒) */
	private final int timeoutMilliSec;

	/**
	 * コストラクタ.
	 *
	 * @param port ポート
	 */
	public SocketEventReceiver(int port) {
		this.port = port;
		ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
		// A missing key or a non-numeric value makes the constructor throw, so no instance exists
		// without a timeout.
		timeoutMilliSec = Integer.parseInt(resourceBundle.getString("socket.timeoutMilliSec"));
	}

	/**
	 * 受信処理をする.
	 *
	 * @param enabledTimeout サインタイムアウト指定有効か(true:有効 false:無効(無限待機))
	 * @return 受信データ
	 * @throws JsonParseException JSONパースで例外が発生した時に発生
	 * @throws JsonMappingException JSONマッピングに失敗した時に発生
	 * @throws IOException 入出力エラーが発生した時に発生
	 */
	public SocketEventDto receive(boolean enabledTimeout) throws JsonParseException, JsonMappingException, IOException {
		systemLogger.info("receive start port : " + port);
		String strMessage;
		strMessage = socketReceive(enabledTimeout);
		systemLogger.info("SocketEventReceiver receive message : " + strMessage);

		ObjectMapper mapper = new ObjectMapper();
		// Jackson parse and mapping errors surface only after the raw text has already been
		// logged.
		return mapper.readValue(strMessage, SocketEventDto.class);
	}

	/**
	 * 受信処理をする.
	 *
	 * @param enabledTimeout サインタイムアウト指定有効か(true:有効 false:無効(無限待機))
	 * @return 受信データ
	 * @throws IOException 入出力エラーが発生した時に発生
	 * @throws UnsupportedEncodingException 非対応の文字エンコードが指定されたときに発生
	 */
	public String socketReceive(boolean enabledTimeout) throws IOException {
		ServerSocket svSock = null;
		InputStream in = null;
		byte[] byteMessage = new byte[NwCardConfig.SOCKET_RECEIVE_BUFFER_LEN];
		try {
			svSock = new ServerSocket(port);
			if (enabledTimeout) {
				// With this set, accept throws SocketTimeoutException if no peer connects within
				// timeoutMilliSec; otherwise it waits indefinitely.
				svSock.setSoTimeout(timeoutMilliSec);
			}
			Socket sock = svSock.accept();
			in = sock.getInputStream();
			// Only one read is made, so the message must arrive in a single chunk of at most 2048
			// bytes; any later bytes stay unread.
			int readSize = in.read(byteMessage);
			byteMessage = Arrays.copyOf(byteMessage, readSize);
			return new String(byteMessage, "UTF-8");
		} finally {
			if (Objects.nonNull(in)) {
				// Closing the input stream also closes the accepted socket.
				in.close();
			}
			if (Objects.nonNull(svSock)) {
				svSock.close();
			}
		}
	}
}
