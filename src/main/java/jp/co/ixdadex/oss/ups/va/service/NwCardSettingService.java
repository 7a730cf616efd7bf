/*
 * Reads and writes UPS shutdown and outlet delay settings on network cards over CGI. Reads take
 * the node list either from NwCardUtilsService's connection info, with its timeout, or from the
 * caller. They query five keys per node with a non-blank IP and return one NwCardSettingDto per
 * queried node, flagged false when that node failed. Writes build one key/value map from the
 * present fields of a DTO and push it to each configured node in turn. Outlet delays are seconds
 * on the DTO side and minutes on the card side, so reads multiply by 60 and writes divide by 60.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.common.CgiConnector;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.NwCardSettingDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.CgiConnectException;
import jp.co.ixdadex.oss.ups.va.exception.CgiExecuteException;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.util.UtilityTools;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ネットワークカード設定取得サービス
 */
@Service
public class NwCardSettingService {

	@Autowired
	private SimpleMessageSource messageSource;
	@Autowired
	private NwCardUtilsService nwCardUtilsService;

	private final SystemLogger systemLogger = SystemLogger.getInstance(NwCardSettingService.class);

	/**
	 * nodenameTable.csvからネットワークカード設定情報を取得します。
	 *
	 * @return ネットワークカード設定情報のList
	 */
	public List<NwCardSettingDto> getNwCardSettingByNodeCsv() throws VirtuAttendantException {
		try {
			NwCardConnectionInfoDto nwCardConnectionInfoDto = nwCardUtilsService.getNwCardConnectionInfo();
			return getNwCardSettingList(nwCardConnectionInfoDto.getNodeList(),
					nwCardConnectionInfoDto.getTimeoutMillisec());
		} catch (VirtuAttendantException e) {
			// Rethrown unchanged so its own error code survives; only other failures become
			// NW007001.
			throw e;
		} catch (Exception e) {
			final String errorCode = "NW007001";
			systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
		}
	}

	/**
	 * 指定されたノードリストからネットワークカード設定情報を取得します。
	 *
	 * @param nodeList ノードリスト
	 * @return ネットワークカード設定情報のList
	 */
	public List<NwCardSettingDto> getNwCardSettingByNodeList(List<NodeInfoEntity> nodeList)
			throws VirtuAttendantException {
		// Passes a null timeout instead of the one from the connection info.
		return getNwCardSettingList(nodeList, null);
	}

	private List<NwCardSettingDto> getNwCardSettingList(List<NodeInfoEntity> nodeList, final Integer timeoutMillisec)
			throws VirtuAttendantException {
		try {
			// Nodes with a null or blank IP are skipped, so the result can be shorter than the
			// input and positions do not line up with it.
			return nodeList.stream()
					.filter(node -> StringUtils.isNoneBlank(node.getIpAddress()))
					.map(node -> {
						try {
							CgiConnector cgiConnector = new CgiConnector(node, timeoutMillisec);
							Map<String, String> response = cgiConnector.getCgiExecute(Arrays.asList(
									"ups.shutdown.status[0]",
									"ups.shutdown.delay[0]",
									"ups.contorl.outletAdelay",
									"ups.contorl.outletBdelay",
									"ups.contorl.outletCdelay"));

							// Shutdown status and delay are parsed as given; each outlet delay is
							// first turned from minutes into seconds, so a card value of 5 becomes
							// 300, and a missing or non-numeric value becomes an empty string
							// before parsing.
							return new NwCardSettingDto(true,
									UtilityTools.parseOptionalInteger(response.get("ups.shutdown.status[0]")),
									UtilityTools.parseOptionalInteger(response.get("ups.shutdown.delay[0]")),
									UtilityTools.parseOptionalInteger(
											convertMinuteToSecond(response.get("ups.contorl.outletAdelay"))),
									UtilityTools.parseOptionalInteger(
											convertMinuteToSecond(response.get("ups.contorl.outletBdelay"))),
									UtilityTools.parseOptionalInteger(
											convertMinuteToSecond(response.get("ups.contorl.outletCdelay"))));
						} catch (Exception e) {
							// A node that fails for any reason still yields an entry flagged false
							// with every value built from null, so one unreachable card does not
							// stop the others being read.
							return new NwCardSettingDto(false,
									UtilityTools.parseOptionalInteger(null),
									UtilityTools.parseOptionalInteger(null),
									UtilityTools.parseOptionalInteger(null),
									UtilityTools.parseOptionalInteger(null),
									UtilityTools.parseOptionalInteger(null));
						}
					})
					.collect(Collectors.toList());
		} catch (Exception e) {
			// The cause is checked because failures inside the stream arrive wrapped; a
			// CgiConnectException cause becomes NW000001 with its URL, anything else NW007001.
			if (e.getCause() instanceof CgiConnectException) {
				CgiConnectException cce = (CgiConnectException) e.getCause();
				final String errorCode = "NW000001";
				systemLogger.error(errorCode,
						new StringBuilder("getNwCardSetting::")
								.append(messageSource.getMessage(errorCode, cce.getUrl())).toString(),
						cce);
				throw new VirtuAttendantException(messageSource.getMessage(errorCode, cce.getUrl()), errorCode);
			} else {
				final String errorCode = "NW007001";
				systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
				throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
			}
		}
	}

	/**
	 * ネットワークカード設定情報を各ネットワークカードに登録する
	 *
	 * @param nwCardSettingDto ネットワークカード設定情報登録パラメータ
	 * @return true:登録成功
	 */
	public boolean registerNwCardSetting(NwCardSettingDto nwCardSettingDto)
			throws VirtuAttendantException {
		try {
			NwCardConnectionInfoDto nwCardConnectionInfoDto = nwCardUtilsService.getNwCardConnectionInfo();
			Map<String, String> parameter = new HashMap<String, String>();
			// Only present fields are added, so absent settings are not sent to the cards at all.
			if (nwCardSettingDto.getShutdownStatus().isPresent())
				parameter.put("ups.shutdown.status[0]",
						nwCardSettingDto.getShutdownStatus().map(val -> val.toString()).orElse(""));
			if (nwCardSettingDto.getShutdownDelay().isPresent())
				parameter.put("ups.shutdown.delay[0]",
						nwCardSettingDto.getShutdownDelay().map(val -> val.toString()).orElse(""));
			if (nwCardSettingDto.getOutletA().isPresent()) {
				String second = nwCardSettingDto.getOutletA().map(val -> val.toString()).orElse("");
				// Seconds are cut to whole minutes by integer division: 90 becomes 1 and 59
				// becomes 0.
				parameter.put("ups.contorl.outletAdelay", convertSecondToMinute(second));
			}
			if (nwCardSettingDto.getOutletB().isPresent()) {
				String second = nwCardSettingDto.getOutletB().map(val -> val.toString()).orElse("");
				parameter.put("ups.contorl.outletBdelay", convertSecondToMinute(second));
			}
			if (nwCardSettingDto.getOutletC().isPresent()) {
				String second = nwCardSettingDto.getOutletC().map(val -> val.toString()).orElse("");
				parameter.put("ups.contorl.outletCdelay", convertSecondToMinute(second));
			}

			// The same map goes to each node in list order; the first failure is wrapped in a
			// RuntimeException and ends the loop, so earlier nodes keep the new values and later
			// nodes are not written.
			nwCardConnectionInfoDto.getNodeList().stream()
					.filter(node -> StringUtils.isNoneBlank(node.getIpAddress()))
					.forEach(node -> {
						try {
							CgiConnector cgiConnector = new CgiConnector(node,
									Integer.valueOf(nwCardConnectionInfoDto.getTimeoutMillisec()));
							cgiConnector.setCgiExecute(parameter);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});

			// Reached only when every node accepted the parameters; otherwise the method throws
			// rather than returning false.
			return true;
		} catch (Exception e) {
			// Unwraps the loop's RuntimeException: connection failures map to NW000001 and CGI
			// execution failures to NW007002, both with the URL; anything else is NW007001.
			if (e.getCause() instanceof CgiConnectException) {
				CgiConnectException cce = (CgiConnectException) e.getCause();
				final String errorCode = "NW000001";
				systemLogger.error(errorCode,
						new StringBuilder("registerNwCardSetting::")
								.append(messageSource.getMessage(errorCode, cce.getUrl())).toString(),
						cce);
				throw new VirtuAttendantException(messageSource.getMessage(errorCode, cce.getUrl()), errorCode);
			} else if (e.getCause() instanceof CgiExecuteException) {
				CgiExecuteException cee = (CgiExecuteException) e.getCause();
				final String errorCode = "NW007002";
				systemLogger.error(errorCode, messageSource.getMessage(errorCode, cee.getUrl()), cee);
				throw new VirtuAttendantException(messageSource.getMessage(errorCode, cee.getUrl()), errorCode);
			} else {
				final String errorCode = "NW007001";
				systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
				throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
			}
		}
	}

	// GUI・SC21：分単位、NW-VAT：秒単位のため
	private String convertMinuteToSecond(String strMinute) {
		// NumberUtils.isCreatable is false for null and blank input, which therefore become an
		// empty string; 3 becomes 180.
		if (NumberUtils.isCreatable(strMinute)) {
			return String.valueOf(Integer.parseInt(strMinute) * 60);
		}
		return "";
	}

	// GUI・SC21：分単位、NW-VAT：秒単位のため
	private String convertSecondToMinute(String strSecond) {
		// Any remainder under a full minute is dropped; 150 becomes 2.
		if (NumberUtils.isCreatable(strSecond)) {
			return String.valueOf(Integer.parseInt(strSecond) / 60);
		}
		return "";
	}

}
