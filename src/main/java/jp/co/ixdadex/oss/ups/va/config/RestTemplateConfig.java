/*
 * Defines two RestTemplate beans backed by Apache HttpClient that differ only in read timeout, and
 * both use a 10-second connect timeout.
 */
package jp.co.ixdadex.oss.ups.va.config;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * RestApiService が名前で注入する REST 呼び出し用テンプレート.
 * Prism / vCenter は自己署名証明書のため証明書を検証しない.
 */
@Configuration
public class RestTemplateConfig {

	/** 接続タイムアウト(ミリ秒) */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 読み込みタイムアウト(ミリ秒) */
	private static final int READ_TIMEOUT = 30000;

	@Bean
	public RestTemplate restTemplate() throws Exception {
		// A read timeout of 0 means no read timeout, so this template waits on a slow reply
		// indefinitely.
		return new RestTemplate(requestFactory(0));
	}

	@Bean
	public RestTemplate restTemplateWithReadTimeout() throws Exception {
		// Same setup as the other bean, but it gives up reading after 30 seconds.
		return new RestTemplate(requestFactory(READ_TIMEOUT));
	}

	/**
	 * A new HttpClient is built on each call, so the two beans share no connection pool.
	 */
	private HttpComponentsClientHttpRequestFactory requestFactory(int readTimeout) throws Exception {
		SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(
				HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build());
		factory.setConnectTimeout(CONNECT_TIMEOUT);
		factory.setReadTimeout(readTimeout);
		return factory;
	}
}
