/*
 * Collects UPS status from network cards over CGI and classifies each card as normal, warning,
 * abnormal or unknown. A private helper queries model, ident status, battery status and next-off
 * for one node and, on any failure, returns a status holding only the IP. The public methods walk
 * either the configured node list from NwCardUtilsService or a caller-supplied list. They copy
 * each node into a new NodeInfoEntity and fill in host name and status code through
 * checkNwCardStatus. Any exception escaping a node aborts the whole list and is reported as
 * NW006001.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.common.CgiConnector;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.NwCardStatus;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.enums.EnumNwCardStatus;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsBatteryStatus;
import jp.co.ixdadex.oss.ups.va.enums.EnumUpsIdentStatus;
import jp.co.ixdadex.oss.ups.va.exception.CgiConnectException;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NwCardStatusService {

	@Autowired
	private SimpleMessageSource messageSource;
	@Autowired
	private NwCardUtilsService nwCardUtilsService;

	private final SystemLogger systemLogger = SystemLogger.getInstance(NwCardStatusService.class);

	/**
	 * ネットワークカードから情報を取得する
	 *
	 * @param node
	 * @return
	 */
	private NwCardStatus getNwCardStatus(NodeInfoEntity node) throws Exception {
		// Passes null timeout and retry count rather than values from the connection info.
		return getNwCardStatus(null, null, node);
	}

	private NwCardStatus getNwCardStatus(Integer timeoutMillisec, Integer retryCnt, NodeInfoEntity node)
			throws Exception {

		// Built before the request so every failure path returns the same shape: the IP plus four
		// nulls.
		NwCardStatus errorStatus = new NwCardStatus(
				node.getIpAddress(),
				null,
				null,
				null,
				null);

		try {
			// ネットワークカードから情報を取得する
			CgiConnector cgiConnector = new CgiConnector(node, timeoutMillisec, retryCnt);
			Map<String, String> response = cgiConnector
					.getCgiExecute(Arrays.asList(
							"ups.model",
							"ups.ident.status",
							"battery.status",
							"ups.nextoff"));

			// Keys missing from the response become empty strings rather than null.
			return new NwCardStatus(
					node.getIpAddress(),
					Objects.toString(response.get("ups.model"), ""),
					Objects.toString(response.get("ups.ident.status"), ""),
					Objects.toString(response.get("battery.status"), ""),
					Objects.toString(response.get("ups.nextoff"), ""));
		} catch (CgiConnectException e) {
			// Connection failures are logged as warnings with the URL and other failures as
			// errors; neither is rethrown.
			systemLogger
					.warn(new StringBuilder("getNwCardStatus error CgiConnectException : ").append(e.getUrl())
							.toString());
			return errorStatus;
		} catch (Exception e) {
			systemLogger.error("getNwCardStatus error : ", e);
			return errorStatus;
		}
	}

	/**
	 * ネットワークカードから情報を取得する
	 *
	 * @return
	 */
	public List<NwCardStatus> getNwCardStatusNoCheck() throws VirtuAttendantException {
		try {
			NwCardConnectionInfoDto nwCardConnectionInfoDto = nwCardUtilsService.getNwCardConnectionInfo();
			// Unlike getNwCardStatus(), this passes the configured timeout and retry count,
			// returns the unclassified NwCardStatus per node, and does not skip nodes with a blank
			// IP.
			return nwCardConnectionInfoDto.getNodeList().stream()
					.map(node -> {
						try {
							return getNwCardStatus(Integer.valueOf(nwCardConnectionInfoDto.getTimeoutMillisec()),
									Integer.valueOf(nwCardConnectionInfoDto.getRetryCnt()), node);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					})
					.collect(Collectors.toList());
		} catch (Exception e) {
			final String errorCode = "NW006001";
			systemLogger.error(errorCode, e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
		}
	}

	/**
	 * ステータス情報を取得する
	 *
	 * @return
	 */
	public List<NodeInfoEntity> getNwCardStatus() throws VirtuAttendantException {
		try {
			NwCardConnectionInfoDto nwCardConnectionInfoDto = nwCardUtilsService.getNwCardConnectionInfo();
			return nwCardConnectionInfoDto.getNodeList().stream()
					.map(node -> {
						try {
							// Works on a copy of each configured node, then sets host name and the
							// id of the classified status on that copy.
							NodeInfoEntity resultEntity = new NodeInfoEntity(node);
							// IPからステータス情報取得
							NwCardStatus nwCardStatus = getNwCardStatus(node);
							// NwCardStatusからnodeInfoEntityに変換
							resultEntity.setHostName(nwCardStatus.getHostName());
							resultEntity.setStatusCode(checkNwCardStatus(nwCardStatus).getId());
							return resultEntity;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					})
					.collect(Collectors.toList());
		} catch (Exception e) {
			final String errorCode = "NW006001";
			systemLogger.error(errorCode, e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
		}
	}

	/**
	 * ステータス情報を取得する(疎通チェック結果を優先する)
	 *
	 * @param nodeList
	 * @return
	 */
	public List<NodeInfoEntity> getNwCardStatusAndCheckConnectable(List<NodeInfoEntity> nodeList)
			throws VirtuAttendantException {
		try {
			return nodeList.stream()
					.map(node -> {
						NodeInfoEntity resultEntity = new NodeInfoEntity(node);
						try {
							// The user ID is decrypted only for the info log line; a decrypt
							// failure aborts the whole list as NW006001.
							String userId = CipherService.decrypt(node.getUserId());
							systemLogger.info(new StringBuilder("check connectable IP:")
									.append(node.getIpAddress())
									.append("/userId:").append(userId).toString());

							// 疎通チェック
							CgiConnector cgiConnector = new CgiConnector(node);
							// Only reachable nodes are queried for status, so an unreachable one
							// costs no status request.
							boolean isConnectable = cgiConnector.isConnectable();
							if (isConnectable) {
								// IPからステータス情報取得
								NwCardStatus nwCardStatus = getNwCardStatus(node);
								// NwCardStatusからnodeInfoEntityに変換
								resultEntity.setHostName(nwCardStatus.getHostName());
								resultEntity.setStatusCode(checkNwCardStatus(nwCardStatus).getId());
								return resultEntity;
							} else {
								// An unreachable node keeps whatever host name its copy carried
								// and is marked UNKNOWN.
								resultEntity.setStatusCode(EnumNwCardStatus.UNKNOWN.getId());
								return resultEntity;
							}

						} catch (Exception e1) {
							throw new RuntimeException(e1);
						}
					})
					.collect(Collectors.toList());
		} catch (Exception e) {
			final String errorCode = "NW006001";
			systemLogger.error(errorCode, e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
		}
	}

	/**
	 * ステータス判定
	 *
	 * @return
	 */
	private EnumNwCardStatus checkNwCardStatus(NwCardStatus nwCardStatus) {
		// A null value on either side means no status was obtained, so the card is UNKNOWN
		// whatever the other value is.
		if (Objects.isNull(nwCardStatus.getUpsBatteryStatus())
				|| Objects.isNull(nwCardStatus.getUpsIdentStatus())) {// ステータス未取得の場合
			return EnumNwCardStatus.UNKNOWN;
		}
		// 異常判定が優先のため、先に判定する
		EnumUpsBatteryStatus batteryStatus = EnumUpsBatteryStatus.getById(nwCardStatus.getUpsBatteryStatus());
		EnumUpsIdentStatus identStatus = EnumUpsIdentStatus.getById(nwCardStatus.getUpsIdentStatus());
		// Abnormal is tested before warning, so an abnormal battery with a warning ident status
		// gives ABNORMAL; NORMAL is returned only when neither side is abnormal or warning.
		if (EnumUpsBatteryStatus.isAbNormal(batteryStatus) || EnumUpsIdentStatus.isAbNormal(identStatus)) {
			return EnumNwCardStatus.ABNORMAL;
		}
		if (EnumUpsBatteryStatus.isWarning(batteryStatus) || EnumUpsIdentStatus.isWarning(identStatus)) {
			return EnumNwCardStatus.WARNING;
		}
		return EnumNwCardStatus.NORMAL;
	}

}
