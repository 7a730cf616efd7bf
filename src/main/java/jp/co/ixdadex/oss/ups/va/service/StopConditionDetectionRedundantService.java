/*
 * Checks whether the stop condition holds across every connected UPS network card and, if it does,
 * hands off to the sequential stop process. execute reads the current card statuses from
 * NwCardStatusService, writes one debug line per card, asks JudgementStopConditionService for a
 * verdict, and on a positive verdict calls StopService.stopByNWcard, which starts a stop thread.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.List;
import java.util.Objects;

import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardStatus;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsBatteryStatus;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsIdentStatus;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StopConditionDetectionRedundantService {

	@Autowired
	private NwCardStatusService nwCardStatusService;

	@Autowired
	private JudgementStopConditionService judgementStopConditionService;

	@Autowired
	private StopService stopService;

	@Autowired
	private SimpleMessageSource messageSource;

	private final SystemLogger systemLogger = SystemLogger.getInstance(StopConditionDetectionRedundantService.class);

	/**
	 * VA停止条件を判定し、成立していれば停止処理を開始する.
	 */
	public boolean execute() throws Exception {


		// The status list is the only input; its contents drive both the debug output and the stop
		// decision.
		final List<NwCardStatus> nwCardStatus = nwCardStatusService.getNwCardStatusNoCheck();

		// 接続UPSが0台の場合は終了
		if (nwCardStatus.size() == 0) {
			systemLogger.debug("接続UPS0台");
			// With no cards there is nothing to judge, so this returns early. Every path that
			// returns gives true; a failure in the status read or the judgement leaves as an
			// exception instead.
			return true;
		}

		// デバッグログ出力
		outputDebugLog(nwCardStatus);

		// The stop decision is delegated entirely. Only a true result leads on to starting the
		// stop thread.
		boolean isStop = judgementStopConditionService.judgIsStop(nwCardStatus);

		if (isStop) {
			// NW002022	VA停止条件成立のため順次停止処理を開始する
			systemLogger.info("NW002022", messageSource.getMessage("NW002022"));
			stopService.stopByNWcard();
		}

		return true;
	}

	/**
	 * デバッグログ出力.
	 * @param nwCardStatus NwCardStatus
	 */
	private void outputDebugLog(final List<NwCardStatus> nwCardStatus) {
		nwCardStatus.stream().forEach((final NwCardStatus status) -> {
			try {
				String UpsBatteryStatus = "";
				if (Objects.isNull(status.getUpsBatteryStatus())) {
					UpsBatteryStatus = "NULL";
				} else {
					final EnumUpsBatteryStatus batteryStatus =  EnumUpsBatteryStatus.getById(status.getUpsBatteryStatus());
					UpsBatteryStatus = new StringBuilder().append("UpsBatteryStatus = ").append(batteryStatus.name()).append("(").append(status.getUpsBatteryStatus()).append(")").toString();
				}
				String UpsIdentStatus = "";
				if (Objects.isNull(status.getUpsIdentStatus())) {
					UpsIdentStatus = "NULL";
				} else {
					final EnumUpsIdentStatus identStatus =  EnumUpsIdentStatus.getById(status.getUpsIdentStatus());
					UpsIdentStatus = new StringBuilder().append("UpsIdentStatus = ").append(identStatus.name()).append("(").append(status.getUpsIdentStatus()).append(")").toString();
				}
				systemLogger.debug(new StringBuilder()
						.append("ip：").append(status.getIpAddress())
						.append("　").append(UpsBatteryStatus)
						.append("　").append(UpsIdentStatus)
						.toString());
			} catch (Exception e) {
				systemLogger.debug(new StringBuilder()
						.append("ip：").append(status.getIpAddress())
						.append("　").append("UpsBatteryStatus：").append(status.getUpsBatteryStatus())
						.append("　").append("UpsIdentStatus：").append(status.getUpsIdentStatus())
						.toString());
			}
		});
	}
}
