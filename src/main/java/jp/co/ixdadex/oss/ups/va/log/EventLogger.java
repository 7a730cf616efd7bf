package jp.co.ixdadex.oss.ups.va.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business Logger
 * 
 */
public class EventLogger {

	public Logger logger = null; // org.slf4j.Logger
	
    /**
     * イベントロガーインスタンスの取得
     * 
     * @param clazz
     */
	public static EventLogger getInstance(Class<?> clazz) {
	    // The clazz argument is ignored, so every instance logs under the EventLogger class name
	    // rather than the caller's.
	    return getInstance(EventLogger.class.getName());
	}
	
    /**
     * イベントロガーインスタンスの取得
     * 
     * @param className
     */
	public static EventLogger getInstance(String className) {
		// Each call builds a new wrapper, so instances are not shared or cached.
		EventLogger eventLogger = new EventLogger();
		eventLogger.logger = LoggerFactory.getLogger(className);
		return eventLogger;
	}
	
    /**
     * 情報ログ出力 message
     * 
     * @param String
     */
	public void info(String message) {
		info(null, message);
	}
	
    /**
     * 情報ログ出力 (code, message)
     * 
     * @param String
     * @param String
     */
	public void info(String code, String message) {
		logger.info(getMergeMessage(code, message));
	}
	
    /**
     * 警告ログ出力 message
     * 
     * @param String
     */
	public void warn(String message) {
		warn(null, message);
	}

	
    /**
     * 警告ログ出力 (code, message)
     * 
     * @param String
     * @param String
     */
	public void warn(String code, String message) {
		logger.warn(getMergeMessage(code, message));
	}
	
    /**
     * エラーログ出力 message
     * 
     * @param String
     */
	public void error(String message) {
		// Unlike the two-argument form, this appends the full-width space directly and adds no
		// code prefix.
		logger.error(message + "\u3000");
	}
	
    /**
     * エラーログ出力 (code, message)
     * 
     * @param String
     * @param String
     */
	public void error(String code, String message) {
		logger.error(getMergeMessage(code, message));
	}
	
    /**
     * エラーログ出力 (message, throwable)
     * 
     * @param String
     * @param Throwable
     */
	public void error(String message, Throwable throwable) {
		error(null, message, throwable);
	}

    /**
     * エラーログ出力 (code, message, throwable)
     * 
     * @param String
     * @param String
     * @param Throwable
     */
	public void error(String code, String message, Throwable throwable) {
		logger.error(getMergeMessage(code, message), throwable);
	}

    /**
     * コードとメッセージを結合し、末尾に全角スペースを付加する
     * 
     * @param code
     * @param message
     * @return 結合したメッセージ
     */
	private String getMergeMessage(String code, String message) {
		// With a null code the comma is omitted, e.g. ("E01", "x") gives "E01,x" plus a full-width
		// space, while (null, "x") gives "x" plus one.
		if(code != null) {
			return code + "," + message + "\u3000";
		}
		else {
			return message + "\u3000";
		}
	}
}
