/*
 * Runs the startup sequence of the appliance. It first starts the two stop-condition monitoring
 * threads and the card event log thread. Next it starts the virtual environment only if the
 * initial card statuses show no stop condition. Trap settings on the network cards are registered
 * last. Any failure in the initial status check is logged and does not stop the trap registration.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.List;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardStatus;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.NwCardEventLogOutputThread;
import jp.co.ixdadex.oss.ups.va.thread.StopConditionDetectionRedundantThread;
import jp.co.ixdadex.oss.ups.va.thread.StopConditionDetectionSingleThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * VA起動処理.
 *
 */
@Service
public class VaStartUpService {

	@Autowired
	private StopConditionDetectionSingleThread stopConditionDetectionSingleThread;
	
	@Autowired
	private StopConditionDetectionRedundantThread stopConditionDetectionRedundantThread;
	
	@Autowired
	private NwCardEventLogOutputThread nwCardEventLogOutputThread;
	
	@Autowired
	private StartService startService;
	
	@Autowired
	private NwCardUtilsService nwCardUtilsService;
	
	@Autowired
	private NwCardStatusService nwCardStatusService;
	
	@Autowired
	private JudgementStopConditionService judgementStopConditionService;

	@Autowired
	private SimpleMessageSource messageSource;

	private final SystemLogger systemLogger = SystemLogger.getInstance(VaStartUpService.class);

	/**
	 * 処理実行.
	 */
	public void execute() {

		// 停止監視スレッドを開始
		nwCardThreadStart();
		
		// VA起動処理実施
		callVmstart();
		
		// This runs after the startup check whether or not VMs were started, and whether or not
		// that check failed.
		nwCardUtilsService.registerNwCardTrapSettingNoThrow();

	}

	/**
	 * スレッド開始.
	 */
	private void nwCardThreadStart() {
		// The monitors are started before VMs are started, so a stop condition that arises during
		// startup can still be detected.
		stopConditionDetectionSingleThread.start();
		stopConditionDetectionRedundantThread.start();
		nwCardEventLogOutputThread.start();
	}

	
	/**
	 * VA起動処理.
	 */
	private void callVmstart() {
		// Any exception from reading statuses, judging or starting is caught and logged as
		// NW001001 and is not rethrown.
		try {
			
			final List<NwCardStatus> nwCardStatus = nwCardStatusService.getNwCardStatusNoCheck();
			
			// 接続UPSが0台の場合は終了
			if (nwCardStatus.size() == 0) {
				systemLogger.debug("接続UPS0台");
				// With no UPS connected, VMs are not started at all.
				return;
			}
			
			// This uses the initial-state judgement rather than judgIsStop. VMs are started only
			// when it reports that no stop condition holds.
			final boolean isStop = judgementStopConditionService.judgIsStopForInitial(nwCardStatus);
			if (!isStop) {
				startService.startByNWcard();
			}
		} catch (Exception e) {
			// NW001001	初期状態取得失敗
			systemLogger.error(messageSource.getMessage("NW001001"));
		}
	}

}
