package jp.co.ixdadex.oss.ups.va.common;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * {@link MessageSource#getMessage(String, Object[], Locale)}を隠蔽し、
 * メッセージコードと引数だけでメッセージ(messages.properties)を取得する.
 * ロケールはデフォルトロケール(Locale.getDefault())を使用する.
 */
@Component
public class SimpleMessageSource {

	/** メッセージソース */
	@Autowired
	private MessageSource messageSource;

	/**
	 * 引数なしのメッセージを取得する.
	 *
	 * @param code メッセージコード
	 * @return メッセージ
	 */
	public String getMessage(String code) {
		// Passes no arguments, so placeholders in the message are not filled in. An unknown code
		// throws NoSuchMessageException.
		return messageSource.getMessage(code, null, Locale.getDefault());
	}

	/**
	 * 引数({0},{1}...に埋め込む値)付きのメッセージを取得する.
	 *
	 * @param code メッセージコード
	 * @param args 埋め込む値(String[]もそのまま渡せる)
	 * @return メッセージ
	 */
	public String getMessage(String code, Object... args) {
		// A String[] is taken as the Object[] itself, so its elements fill {0}, {1} and so on.
		return messageSource.getMessage(code, args, Locale.getDefault());
	}
}
