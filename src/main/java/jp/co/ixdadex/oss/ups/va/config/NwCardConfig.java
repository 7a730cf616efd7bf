package jp.co.ixdadex.oss.ups.va.config;

/**============================================================================
 * Link VA Professionalの共通設定クラス
 * ==============================================================================
 */
public class NwCardConfig {
	/** 受信バッファデータサイズ */
	public static final int SOCKET_RECEIVE_BUFFER_LEN = 2048;

	/** ノードカード-Link VAソケット通信送信ポート【手動設定】 */
	public static final int SOCKET_SEND_PORT = 10000;

	/** Link VA -ノードカードソケット通信受信ポート(カードイベントログ通知)【手動設定】 */
	public static final int SOCKET_RECEIVE_CARD_EVENT_LOG_PORT = 10001;

	/** Link VA-ノードカードソケット通信受信ポート(シャットダウン要求・キャンセル,shellスクリプト起動・終了通信)【手動設定】 */
	public static final int SOCKET_RECEIVE_NW_CARD_SEARCH_PORT = 10002;

	/** Link VA-OMVAシャットダウン実行要求(メッセージ)受信ポート【手動設定】 */
	public static final int SOCKET_RECEIVE_VM_STOP_NOTIFICATION_PORT = 10003;

	/** CGI-縮退コマンド実行マネージャーソケット通信受信ポート(ノードカードからの縮退情報実行)【手動設定】 */
	public static final int SOCKET_RECEIVE_STOP_CONDITION_DETECTION_PORT = 10004;

	/** シャットダウン実行要求(メッセージ) */
	public static final int SOCKET_EVENT_VM_STOP_NOTIFICATION = 1;
	/** シェルスクリプト起動要求(メッセージ) */
	public static final int SOCKET_EVENT_NW_CARD_SEARCH = 2;
	/** 停止条件検出(メッセージ) */
	public static final int SOCKET_EVENT_STOP_CONDITION_DETECTION = 10;
	/** 停止条件検出の警告(メッセージ) */
	public static final int SOCKET_EVENT_STOP_CONDITION_DETECTION_WARNNING = 11;
	/** 再起動要求（メッセージ） */
	public static final int SOCKET_EVENT_RESTART = 90;
	/**ソケット通信正常時コード */
	public static final String SOCKET_EVENT_OK = "SOCKET_EVENT_OK";

	/**  CGI処理正常 */
	public static final String CGI_RESULT_OK = "1";

}
