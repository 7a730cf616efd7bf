package jp.co.ixdadex.oss.ups.va.log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System Logger
 * 
 */
public class SystemLogger {

	public Logger logger = null; // org.slf4j.Logger
	public String className = null;
	
    /**
     * システムロガーインスタンスの取得
     * 
     * @param clazz
     */
	public static SystemLogger getInstance(Class<?> clazz) {

		// The caller's class name is kept only for the message prefix; the underlying logger is
		// always named after SystemLogger.
		SystemLogger systemLogger = new SystemLogger();
		systemLogger.className = clazz.getName();
		systemLogger.logger = LoggerFactory.getLogger(SystemLogger.class.getName());
		return systemLogger;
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
     * デバッグログ出力 (message)
     * 
     * @param String
     */
	public void debug(String message) {
		debug(null, message);
	}
	
	/**
	 * デバッグログ出力 (code, message)
	 * 
	 * @param String code
	 * @param String message
	 */
	public void debug(String code, String message) {
		logger.debug(getMergeMessage(code, message));
	}
	
    /**
     * エラーログ出力 message
     * 
     * @param String
     */
	public void error(String message) {
		// This overload writes the message as given, without the class-name prefix the other
		// methods add.
		logger.error(message);
	}
	
	/**
	 * エラーログ出力 (code, message)
	 * 
	 * @param String code
	 * @param String message
	 */	
	public void error(String code, String message) {
		logger.error(getMergeMessage(code, message));
	}
	
    /**
     * エラーログ出力 message
     * 
     * @param String
     * @param Throwable
     */
	public void error(String message, Throwable throwable) {
		error(null, message, throwable);
	}

    /**
     * エラーログ出力 message, args, throwable
     * 
     * @param String
     * @param Object[]
     * @param Throwable
     */
	public void error(String message, Object[] args, Throwable throwable) {
		// The message is passed to SLF4J unprefixed, and the throwable follows the argument array
		// as a further varargs element.
		logger.error(message, args, throwable);
	}

    /**
     * エラーログ出力 message, arg, throwable
     * 
     * @param String
     * @param Object
     * @param Throwable
     */
	public void error(String message, Object args, Throwable throwable) {
		// A single argument is wrapped in a one-element array so it goes down the same path as the
		// array overload.
		logger.error(message, new Object[] {args}, throwable);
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
      * バルクエラーログ出力 (header, objects)
      * 
      * @param String
      * @param List
      */
	public <T> void error(String header, List<T> objects) {
		
		// The header and each element are logged as separate error lines; a null element would
		// throw on toString.
		logger.error(header);
		objects.forEach(x -> logger.error(x.toString()));
	}
	
    /**
     * トレースログ出力 (message)
     * 
     * @param String
     */
	public void trace(String message) {
		// Like error(String), this writes the message without the class-name prefix.
		logger.trace(message);
	}

    /**
     * トレースログ出力 (code, message)
     * 
     * @param String
     * @param String
     */
	public void trace(String code, String message) {
		logger.trace(getMergeMessage(code, message));
	}

    /**
     * トレースログ出力 (message, throwable)
     * 
     * @param String
     * @param Throwable
     */
	public void trace(String message, Throwable throwable) {
		trace(null, message, throwable);
	}

    /**
     * トレースログ出力 (code, message, throwable)
     * 
     * @param String
     * @param String
     * @param Throwable
     */
	public void trace(String code, String message, Throwable throwable) {
		logger.trace(getMergeMessage(code, message), throwable);
	}


    /**
     * 呼び出し元クラス名を先頭に付け、コードとメッセージを結合する
     * 
     * @param code
     * @param message
     * @return String
     */
	private String getMergeMessage(String code, String message) {
		// For example, className "a.B" with code "C1" and message "m" gives "[a.B] C1,m"; with a
		// null code it gives "[a.B] m".
		if(code != null) {
			return "[" + className + "] " + code + "," + message;
		}
		else {
			return "[" + className + "] " + message;
		}
	}
}
