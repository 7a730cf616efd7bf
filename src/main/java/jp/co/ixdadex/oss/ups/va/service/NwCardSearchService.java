/*
 * Finds network cards on the local network and keeps only those reporting model SC21. execute
 * first builds a message from the host's interface address, netmask and broadcast address. It
 * sends that message through SocketSender to the address set as socket.send.ip, then waits on a
 * SocketEventReceiver for a comma-separated reply of card IPs. Each IP is then queried over CGI
 * for sys.product. Failures before or during the exchange become VirtuAttendantException with
 * codes NW004002, NW000002 or NW004001, while a failing per-card query only drops that card.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.common.CgiConnector;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.common.SocketEventReceiver;
import jp.co.ixdadex.oss.ups.va.common.SocketSender;
import jp.co.ixdadex.oss.ups.va.dto.SocketEventDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NwCardSearchService {

	@Autowired
	private SimpleMessageSource messageSource;
	@Autowired
	private NwCardUtilsService nwCardUtilsService;

	private final SystemLogger systemLogger = SystemLogger.getInstance(NwCardSearchService.class);
	/**
	 * Loaded once per instance; getCardList reads socket.send.ip from it outside its try blocks,
	 * so a missing key propagates as MissingResourceException instead of a
	 * VirtuAttendantException.
	 */
	ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

	/**
	 * ネットワークカードを探す
	 *
	 * @return
	 */
	public List<String> execute() throws VirtuAttendantException {

		// ポートにブロードキャスト送信
		List<String> cardIpList = getCardList();

		// IPのリストから動作ステータス情報取得
		return getSC21CardList(cardIpList);

	}

	/**
	 * SC21のリストを取得する
	 *
	 * @param cardIpList
	 * @return
	 */
	private List<String> getSC21CardList(List<String> cardIpList) {

		// Each IP is queried in list order; any exception is logged under NW004002 and that IP is
		// excluded, so the result can be empty even when cards replied.
		return cardIpList.stream()
				.filter(ipAddr -> {
					try {
						String modelName = getModelName(ipAddr);
						// A null, blank or any other model string excludes the IP.
						if (StringUtils.isNoneBlank(modelName) && modelName.equals("SC21")) {
							return true;
						}
						return false;
					} catch (Exception e) {
						final String errorCode = "NW004002";
						systemLogger.error(errorCode,
								new StringBuilder("searchNwCard::").append(messageSource.getMessage(errorCode))
										.toString(),
								e);
					}
					return false;

				}).collect(Collectors.toList());

	}

	public String getModelName(String ipAddr) throws Exception {
		// The node carries only the address, and the method returns null when the response has no
		// sys.product entry.
		NodeInfoEntity node = new NodeInfoEntity();
		node.setIpAddress(ipAddr);

		CgiConnector cgiConnector = new CgiConnector(node);
		Map<String, String> response = cgiConnector
				.getCgiExecute(Arrays.asList("sys.product"));

		return response.get("sys.product");
	}

	/**
	 * ポートにブロードキャスト送信
	 *
	 * @return
	 */
	private List<String> getCardList() throws VirtuAttendantException {
		final String SOCKET_SEND_ADDRESS = resourceBundle.getString("socket.send.ip");
		String message = "";

		// Building the message fails as NW004002 before anything is sent.
		try {
			message = getNwCardSearchMessage();
		} catch (Exception e) {
			final String errorCode = "NW004002";
			systemLogger.error(errorCode,
					new StringBuilder("searchNwCard::").append(messageSource.getMessage(errorCode)).toString(),
					e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
		}

		try {
			SocketSender socketSender = new SocketSender(SOCKET_SEND_ADDRESS, 10000);
			// The payload is the ip,netmask,broadcast string, or an empty string when no interface
			// address was found.
			SocketEventDto sendSocketEventDto = new SocketEventDto(2, "", message);
			socketSender.send(sendSocketEventDto);

			SocketEventReceiver socketEventReceiver = new SocketEventReceiver(10002);
			SocketEventDto reseiveSocketEventDto = socketEventReceiver.receive(true);
			// The reply is split on commas, so two addresses joined by one comma yield two
			// entries; entries are passed on as they are.
			String[] tempMessage = reseiveSocketEventDto.getMessage().split(",");
			if (tempMessage.length >= 1) {
				return Arrays.asList(tempMessage);
			}
			return new ArrayList<>();

		} catch (SocketTimeoutException e) {
			final String errorCode = "NW000002";
			systemLogger.error(errorCode,
					new StringBuilder("searchNwCard::").append(messageSource.getMessage(errorCode, SOCKET_SEND_ADDRESS))
							.toString(),
					e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode, SOCKET_SEND_ADDRESS), errorCode);
		} catch (Exception e) {
			final String errorCode = "NW004001";
			systemLogger.error(errorCode, messageSource.getMessage(errorCode), e);
			throw new VirtuAttendantException(messageSource.getMessage(errorCode), errorCode);
		}
	}

	private String getNwCardSearchMessage() throws SocketException, UnknownHostException {
		InterfaceAddress interfaceAddress = nwCardUtilsService.getInterfaceAddress();
		if (Objects.isNull(interfaceAddress)) {
			return "";
		}

		int networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
		String netmask = "255.0.0.0";
		// Only prefix lengths 8 and 16 get their own masks; any other length, such as 20 or 24,
		// gets 255.255.255.0.
		if (networkPrefixLength == 8) {
			netmask = "255.0.0.0";
		} else if (networkPrefixLength == 16) {
			netmask = "255.255.0.0";
		} else {
			netmask = "255.255.255.0";
		}
		return new StringBuilder(String.valueOf(interfaceAddress.getAddress().getHostAddress())).append(",")
				.append(netmask)
				.append(",")
				.append(interfaceAddress.getBroadcast().getHostAddress()).toString();
	}
}
