/*
 * Starts the Spring Boot application and, once the context reports ready, runs the one-time VA
 * start-up through VaStartUpService.
 */
package jp.co.ixdadex.oss.ups.va;

import jp.co.ixdadex.oss.ups.va.service.VaStartUpService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * VA起動クラス.
 */
@SpringBootApplication
public class VaApplication {

	@Autowired
	private VaStartUpService vaStartUpService;

	public static void main(String[] args) {
		SpringApplication.run(VaApplication.class, args);
	}

	/**
	 * コンテキスト起動後に停止監視スレッド開始・VA起動処理を一度だけ行う.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void startUp() {
		// Waiting for ApplicationReadyEvent ensures all beans are wired before the start-up work
		// begins.
		vaStartUpService.execute();
	}
}
