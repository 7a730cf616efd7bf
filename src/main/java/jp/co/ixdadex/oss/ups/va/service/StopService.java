/*
 * Starts the stop sequence in a background thread, either from the controller or from the
 * network-card path. stopByController first sets the shared run flags in SharedInfo. It then marks
 * every relevant row of the priority CSV as waiting to stop, records the stop time in the system
 * info CSV, and only then starts a freshly created StopByControllerThread. stopByNWcard skips the
 * CSV work and only starts a new StopByNwCardThread. isStopByControllerThreadAlive reports on
 * whichever controller thread object was assigned last.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.thread.StopByControllerThread;
import jp.co.ixdadex.oss.ups.va.thread.StopByNwCardThread;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Service;

/**
 * VA停止制御.
 */
@Service
public class StopService {

	/** CSV操作Service. */
	private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

	/** システムログクラス. */
	private static SystemLogger systemLogger = SystemLogger.getInstance(StopService.class);

	/** ログ出力：開始. */
	public static final String LOG_START = "start";

	/** ログ出力：終了. */
	public static final String LOG_END = "end";

	/** 種別：仮想マシン. */
	public static final String TYPE_CODE_VIRTUAL_MACHINE = "2";

	/** 種別：管理ソフトウェア. */
	public static final String TYPE_CODE_MANAGING_SOFTWARE = "3";

	/** 種別：スクリプト. */
	public static final String TYPE_CODE_SCRIPT = "6";

	/** 種別：HA無効. */
	public static final String TYPE_CODE_HA_INVALID = "7";

	/** 種別：DRS無効. */
	public static final String TYPE_CODE_DRS_INVALID = "8";

	/** 種別：保護ドメイン無効. */
	public static final String TYPE_CODE_PROTECTION_DOMAIN_INVALID = "9";

	/** 種別：Files停止. */
	public static final String TYPE_CODE_NUTANIX_FILES_STOP = "13";

	/** コントローラーからの停止スレッド. */
	@Autowired
	StopByControllerThread stopByControllerThread;

	/** NW汎化カードによる停止スレッド. */
	@Autowired
	private StopByNwCardThread stopByNwCardThread;

	/** オートワイヤード用Factory. */
	@Autowired
	private AutowireCapableBeanFactory factory;

	/**
	 * オートワイヤードされたオブジェクトを生成する.
	 */
	private <T> T createAutowiredObject(final Class<T> c) {
		// Spring creates a new bean instance with its dependencies injected on every call, so each
		// stop run gets its own thread object rather than the one injected at startup.
		return factory.createBean(c);
	}

	/**
	 * 停止条件成立時停止処理(スレッド起動).
	 */
	public void stopByController() {

		// システム情報エンティティ
		SystemInfoEntity systemInfoEntity = null;
		// 優先順位リスト
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		// 優先順位リスト（CSV抽出用）
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		// 現在実行しているメソッド名を設定
		final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();

		// These flags live in SharedInfo and other code reads them. Test shutdown is marked as
		// running, and the shutdown, startup and test startup counters are cleared before any work
		// begins.
		systemLogger.debug(methodName, LOG_START);

		// 実行状態フラグを設定する
		SharedInfo.setTestShutdownRunning(true);
		SharedInfo.setTestShutdownRunningInt(1);
		SharedInfo.setShutdownRunningInt(0);
		SharedInfo.setStartupRunningInt(0);
		SharedInfo.setTestStartupRunningInt(0);

		// A read failure is only traced. The list then stays empty, so nothing is extracted or
		// marked and the thread is still started.
		try {
			// 優先順位リスト取得
			priorityInfoList = csvUtilService.getPriorityInfo();
		} catch (final Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// リストから「仮想マシン、管理ソフトウェア、スクリプト、HA無効、DRS無効、保護ドメイン無効、Files停止」の行を抽出
		for (final PriorityInfoEntity priorityInfo : priorityInfoList) {
			// Rows with type codes 2, 3, 7, 8, 9 and 13 are always extracted. Scripts (6) are
			// extracted only when they have a stop order. Every other type is left out of the
			// update.
			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE :
				// 仮想マシン
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_MANAGING_SOFTWARE :
				// 管理ソフトウェア
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_SCRIPT :
			    // スクリプト
			    if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
	                priorityInfoListExtraction.add(priorityInfo);
			    }
			    break;
			case TYPE_CODE_HA_INVALID :
				// HA無効
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_DRS_INVALID :
				// DRS無効
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_PROTECTION_DOMAIN_INVALID:
				// 保護ドメイン無効
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_NUTANIX_FILES_STOP:
                // Files停止
                priorityInfoListExtraction.add(priorityInfo);
                break;
            default:
				// 処理なし
				break;
			}

		}

		// 停止待ち(初期値:2)にする
		for (final PriorityInfoEntity priorityInfoEntity : priorityInfoListExtraction) {
			// Only the extracted rows get stop result "2". This subset is what goes to
			// updatePriorityInfo.
			priorityInfoEntity.setStopResult("2");
		}

		try {
			// CSV更新（停止結果）
			csvUtilService.updatePriorityInfo(priorityInfoListExtraction);
		} catch (final Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// If this read fails, systemInfoEntity stays null.
		try {
			// システム情報取得
			systemInfoEntity = csvUtilService.getSystemInfo();
		} catch (final Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// With a null entity, setStopDatetime throws inside this try. The catch traces it, so no
		// stop time is saved but the thread still starts below.
		try {
			// 停止時のDateTimeを取得する
			systemInfoEntity.setStopDatetime(DateUtils.getSystemDateTime());

			// システム情報更新(停止時のDateTime)
			csvUtilService.updateSystemInfo(systemInfoEntity);
		} catch (final Exception e) {
			systemLogger.trace(e.getMessage());
		}

		// Reassigning the field makes isStopByControllerThreadAlive track this latest run.
		stopByControllerThread = createAutowiredObject(StopByControllerThread.class);

		stopByControllerThread.start();


		systemLogger.debug(methodName, LOG_END);
	}


	/**
	 * 停止条件成立時停止処理(スレッド起動).
	 */
	public void stopByNWcard() {
		// 現在実行しているメソッド名を設定
		final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, LOG_START);

		// A new thread object is created for each call, and the field then points at it.
		stopByNwCardThread = createAutowiredObject(StopByNwCardThread.class);
		stopByNwCardThread.start();

		systemLogger.debug(methodName, LOG_END);
	}

	/**
	 * StopByControllerThreadの使用状態を取得する.
	 */
	public boolean isStopByControllerThreadAlive() {
		// Before any stopByController call, this reports on the instance Spring injected at
		// startup.
		return stopByControllerThread.isAlive();
	}

}
