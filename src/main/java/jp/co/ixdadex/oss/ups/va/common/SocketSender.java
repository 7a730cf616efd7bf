/*
 * Sends one SocketEventDto to a fixed host and port as UTF-8 JSON over a fresh TCP connection per
 * call, the same encoding SocketEventReceiver decodes. The connect timeout is read from the
 * systemconfig bundle when the instance is constructed.
 */
package jp.co.ixdadex.oss.ups.va.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.dto.SocketEventDto;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

public class SocketSender {
	private final SystemLogger systemLogger = SystemLogger.getInstance(SocketSender.class);

	/** 接続ポート */
	private final int port;
	/** 接続IPアドレス */
	private final String ipAddr;
	/** タイムアウト時間(ミリ秒) */
	private final int timeoutMilliSec;

	/**
	 * コストラクタ.
	 *
	 * @param ipAddr IPアドレス
	 * @param port 接続ポート
	 */
	public SocketSender(String ipAddr, int port) {
		this.ipAddr = ipAddr;
		this.port = port;
		ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
		timeoutMilliSec = Integer.parseInt(resourceBundle.getString("socket.timeoutMilliSec"));
	}

	/**
	 * メッセージ送信処理をする.
	 *
	 * @param socketEventDto 送信データ(ソケットイベントのDTO)
	 * @return 正常時True
	 * @throws IOException 入出力エラーが発生した時に発生
	 */
	public boolean send(SocketEventDto socketEventDto) throws IOException {
		Socket sock = null;
		OutputStream out = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(socketEventDto);
			systemLogger.info("send message:" + json);
			InetSocketAddress endpoint = new InetSocketAddress(ipAddr, port);
			sock = new Socket();
			// The timeout bounds only connection setup; a value of 0 waits indefinitely, and the
			// write itself has no timeout.
			sock.connect(endpoint, timeoutMilliSec);
			out = sock.getOutputStream();
			out.write(json.getBytes("UTF-8"));
		} finally {
			if (Objects.nonNull(out)) {
				out.close();
			}
			if (Objects.nonNull(sock)) {
				sock.close();
			}
		}
		// This is reached only when nothing threw, so the result is always true and failures are
		// reported solely as IOException.
		return true;
	}
}
