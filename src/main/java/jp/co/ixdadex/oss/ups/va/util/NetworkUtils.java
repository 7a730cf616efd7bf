/*
 * Resolves a host name to IP address text, falling back to the input when resolution throws.
 */
package jp.co.ixdadex.oss.ups.va.util;

import java.net.InetAddress;

/**
 * ネットワーク操作に関するユーティリティクラス
 *
 */
public class NetworkUtils {
	
    /**
     * ホスト名からIPアドレスを取得する<br>
     * ただし、DNSやHostsの設定がない、その他エラーが発生した場合はホスト名を返す<br> 
     * ※IPっぽい文字列を引数に渡された場合はそのままIPを返す
     * 
     * @param hostName ホスト名あるいはIPアドレス
     * @return IPアドレスあるいはホスト名（取得に失敗した場合）
     */
	public static String getIpAddressByHostName(String hostName) {
		try {
			// ホスト名からIPアドレスを取得
			InetAddress iaddress = InetAddress.getByName(hostName);
			return iaddress.getHostAddress();
		}catch(Exception e) {
			return hostName;
		}
	}
}
