/*
 * Spring service that handles the network-card operations of the UPS monitor. Most public methods
 * hand straight to an injected collaborator, while trap registration, VM-stop notification and
 * host address lookup are done here. registerNwCardTrapSetting reads the timeout, retry count and
 * UPS nodes through getNwCardConnectionInfo, finds this host's IPv4 address with
 * getInterfaceAddress, and sends a map of trap-destination parameters to each node over CGI.
 * Failures are logged and rethrown as VirtuAttendantException, with an error code chosen by
 * exception type, and registerNwCardTrapSettingNoThrow turns that into false.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.CgiConnector;
import jp.co.ixdadex.oss.ups.va.common.SimpleMessageSource;
import jp.co.ixdadex.oss.ups.va.common.SocketSender;
import jp.co.ixdadex.oss.ups.va.dto.NwCardConnectionInfoDto;
import jp.co.ixdadex.oss.ups.va.dto.NwCardSettingDto;
import jp.co.ixdadex.oss.ups.va.dto.SocketEventDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.CgiConnectException;
import jp.co.ixdadex.oss.ups.va.exception.CgiExecuteException;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * NetworkCard関連処理
 */
@Service
public class NwCardUtilsService {
    
    /** 監視対象 (UPS) */
    private static final String NODE_TYPE_UPS = "1";
    
    /** メッセージソース */
    @Autowired
    private SimpleMessageSource messageSource;
    
    /** 管理ソフト設定登録 */
    @Autowired
    private RegisterManagementSoftSetting registerManagementSoftSetting;
    
    /** NetworkCardデーモン再起動 */
    @Autowired
    private RestartNwCardDaemonService restartNwCardDaemonService;
    
    /** ネットワークカード設定 */
    @Autowired
    private NwCardSettingService nwCardSettingService;
    
    /** ネットワークカード検索 */
    @Autowired
    private NwCardSearchService nwCardSearchService;
    
    /** 構成情報インスタンス */
    private final CsvUtilService csvUtilService = CsvUtilService.getInstance();
    
    /** システムロガー */
    private final SystemLogger systemLogger = SystemLogger.getInstance(NwCardUtilsService.class);
    
    /** リソースバンドル */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
    
    /**
     * NetworkCardサービス接続に必要な情報を取得する。
     * @return NetworkCardサービス接続に必要な情報
     * @throws NumberFormatException 数値変換時の例外
     * @throws Exception それ以外の例外
     */
    public NwCardConnectionInfoDto getNwCardConnectionInfo() throws NumberFormatException, Exception {
    	
        // プロパティよりタイムアウト時間、リトライ回数の取得
        ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
        // getString throws MissingResourceException when a key is absent, and parseInt below
        // throws NumberFormatException for a non-numeric value; neither is caught here, so callers
        // see them directly.
        String timeoutMilliSec = resourceBundle.getString("cgi.timeoutMilliSec");
        String retryCnt = resourceBundle.getString("cgi.retryCnt");
        
        // Nodes are the ones the CSV utility returns for type "1" (UPS); the two parsed numbers
        // are passed in timeout-then-retry order.
        return new NwCardConnectionInfoDto(Integer.parseInt(timeoutMilliSec), Integer.parseInt(retryCnt), this.csvUtilService.getNodeInfoByType(NODE_TYPE_UPS));
    }
    
    /**
     * NetworkCardに登録されている設定を取得
     * 
     * @return NetworkCard設定一覧
     * @throws VirtuAttendantException
     */
    public List<NwCardSettingDto> getNwCardSetting() throws VirtuAttendantException {
        return this.nwCardSettingService.getNwCardSettingByNodeCsv();
    }
    
    /**
     * NetworkCardに登録されている設定を取得
     * 
     * @param nodeList NetworkCardを管理するノード情報
     * @return NetworkCard設定一覧
     * @throws VirtuAttendantException
     */
    public List<NwCardSettingDto> getNwCardSetting(List<NodeInfoEntity> nodeList) throws VirtuAttendantException {
        return this.nwCardSettingService.getNwCardSettingByNodeList(nodeList);
    }
    
    /**
     * NetworkCardに設定を登録依頼
     * 
     * @param nwCardSettingDto NetworkCard設定
     * @return 登録結果
     * @throws VirtuAttendantException
     */
    public boolean registerNwCardSetting(NwCardSettingDto nwCardSettingDto) throws VirtuAttendantException {
        return this.nwCardSettingService.registerNwCardSetting(nwCardSettingDto);
    }
    
    /**
     * NetworkCardにSNMPトラップ送信設定を登録.<br>
     * 
     * @return 成功:true<br>
     *            失敗:false<br>
     */
    public boolean registerNwCardTrapSettingNoThrow() {
        
        // Only VirtuAttendantException is absorbed, and registerNwCardTrapSetting has already
        // logged it with its error code before throwing, so just the reason is lost here.
        try {
        	// NetworkCardにSNMPトラップ送信設定を登録
            return this.registerNwCardTrapSetting();
        } catch (VirtuAttendantException e) {
            return false;
        }
    }
    
    /**
     * NetworkCardにSNMPトラップ送信設定を登録.<br>
     * 
     * @return 成功:true<br>
     * @throws VirtuAttendantException 登録失敗時
     */
    public boolean registerNwCardTrapSetting() throws VirtuAttendantException {
        
        try {
            // NW設定
        	NwCardConnectionInfoDto nwCardConnectionInfoDto = this.getNwCardConnectionInfo();
            
            // NetworkCardにSNMPトラップ送信設定を登録
            nwCardConnectionInfoDto.getNodeList().stream().filter(node -> StringUtils.isNoneBlank(node.getIpAddress())).forEach(node -> {
                // A lambda cannot throw checked exceptions, so any failure for a node is wrapped
                // in RuntimeException at the end; forEach stops at the first such node, leaving
                // earlier nodes already configured, and the outer catch inspects the wrapped
                // cause.
                try {
                    // 設定対象を設定
                    Map<String, String> parameter = new HashMap<>();
                    
                    // 自身のIPアドレスを取得
                    InterfaceAddress interfaceAddress = this.getInterfaceAddress();
                    // 自身のIPアドレスが無い(ループバックのみ)場合は通知先を設定しない
                    if (Objects.isNull(interfaceAddress)) {
                        // Returning from the lambda only skips this node, so the method still
                        // returns true even if every node was skipped; the interface lookup is
                        // repeated for each node.
                        return;
                    }
                    
                    // SNMP通知先IPアドレス
                    parameter.put("ups.snmp.trapaddress[7]", interfaceAddress.getAddress().getHostAddress());
                    
                    // SNMPのCommunity
                    parameter.put("ups.snmp.trapcommunity[7]", node.getCommunity());
                    
                    // SNMPの通知先種別
                    parameter.put("ups.snmp.traptype[7]", "2");
                    
                    // SNMPバージョン
                    parameter.put("ups.snmp.trapversion[7]", "0");
                    
                    // SNMPアラートレベル
                    parameter.put("ups.snmp.trapalevel[7]", "0");
                    
                    // SNMPDescription
                    parameter.put("ups.snmp.trapdescription[7]", "");
                    
                    // リモートコンソールカードに対して、SNMP通知先IPアドレスの設定を行う
                    CgiConnector cgiConnector = new CgiConnector(node, Integer.valueOf(nwCardConnectionInfoDto.getTimeoutMillisec()));
                    // Any exception thrown by this call reaches the outer catch as the cause of a
                    // RuntimeException, which is how the connect and execute cases below are
                    // recognised.
                    cgiConnector.setCgiExecute(parameter);
                    this.systemLogger.info(new StringBuilder("registerNwCardTrapSetting OK IP : ").append(node.getIpAddress()).toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            
            // Reached only after every node with a non-blank IP address has been configured or
            // skipped without an exception.
            return true;
        } catch (Exception e) {
            
            // CGI通信にて接続失敗
            if (e.getCause() instanceof CgiConnectException) {
                // Only the cause is checked, so a CgiConnectException maps to NW000001 with the
                // failing URL in the message; exceptions from getNwCardConnectionInfo are not
                // wrapped and fall through to NW003001.
                CgiConnectException cce = (CgiConnectException) e.getCause();
                String errorCode = "NW000001";
                this.systemLogger.error(errorCode, new StringBuilder("registerNwCardTrapSetting::")
                        .append(this.messageSource.getMessage(errorCode, cce.getUrl())).toString(), cce);
                throw new VirtuAttendantException(this.messageSource.getMessage(errorCode, cce.getUrl()), errorCode);
            }
           
            // CGI通信にて実行エラー
            if (e.getCause() instanceof CgiExecuteException) {
                // CgiExecuteException maps to NW003002, also naming the URL, but the log line
                // lacks the method-name prefix used for NW000001.
                CgiExecuteException cee = (CgiExecuteException) e.getCause();
                String errorCode = "NW003002";
                this.systemLogger.error(errorCode, this.messageSource.getMessage(errorCode, cee.getUrl()), cee);
                throw new VirtuAttendantException(this.messageSource.getMessage(errorCode, cee.getUrl()), errorCode);
            }
            
            // その他の予期しない例外
            String errorCode = "NW003001";
            // Any other failure, such as a wrapped cause of another type or a bad systemconfig
            // value, ends here as NW003001 with no URL.
            this.systemLogger.error(errorCode, this.messageSource.getMessage(errorCode), e);
            throw new VirtuAttendantException(this.messageSource.getMessage(errorCode), errorCode);
        }
    }
    
    /**
     * ネットワークカード検索
     * @return 検索結果
     * @throws VirtuAttendantException
     */
    public List<String> searchNwCard() throws VirtuAttendantException {
        return this.nwCardSearchService.execute();
    }
    
    /**
     * VM停止をソケットで通知する.<br>
     * trueで処理終了.例外発生時はVirtuAttendantExceptionを送出.<br>
     * @throws VirtuAttendantException 
     */
    public boolean notificationVmStop() throws VirtuAttendantException {
    	// Read outside the try, so a missing socket.send.ip key propagates as
    	// MissingResourceException rather than a VirtuAttendantException.
    	final String SOCKET_SEND_ADDRESS = this.resourceBundle.getString("socket.send.ip");
    	try {
    		SocketSender socketSender = new SocketSender(SOCKET_SEND_ADDRESS, 10000);
    		SocketEventDto sendSocketEventDto = new SocketEventDto(1, "", "");
    		socketSender.send(sendSocketEventDto);
    		return true;
    	} catch (SocketTimeoutException e) {
    		// A timeout maps to NW000002 and names the target address; every other exception falls
    		// to the next catch and maps to NW005001 without it.
    		String errorCode = "NW000002";
    		this.systemLogger.error(errorCode, new StringBuilder("notificationVmStop::")
    				.append(this.messageSource.getMessage(errorCode, SOCKET_SEND_ADDRESS)).toString(),
    				e);
    		throw new VirtuAttendantException(this.messageSource.getMessage(errorCode, SOCKET_SEND_ADDRESS), errorCode);
    	} catch (Exception e) {
    		String errorCode = "NW005001";
    		this.systemLogger.error(errorCode, this.messageSource.getMessage(errorCode), e);
    		throw new VirtuAttendantException(this.messageSource.getMessage(errorCode), errorCode);
    	}
    }
    
    /**
     * 管理ソフト設定登録
     * 
     * @throws VirtuAttendantException
     */
    public boolean registerManagementSoftSetting() throws VirtuAttendantException {
        return this.registerManagementSoftSetting.execute();
    }
    
    /**
     * NetworkCardデーモン再起動
     * 
     * @throws VirtuAttendantException
     */
    public boolean restartNwCardDaemonService() throws VirtuAttendantException {
        return this.restartNwCardDaemonService.execute();
    }
    
    /**
     * 起動ホストのIPv4アドレスを持つIF情報を取得する。
     * 各IFで最初に見つかったものを採用し、最後に見つかったIFのものを返す。
     * ※ループバックアドレスは無視
     * @return IF情報 (該当なしの場合null)
     * @throws SocketException
     */
    public InterfaceAddress getInterfaceAddress() throws SocketException {
        Enumeration<NetworkInterface> nienum;
        nienum = NetworkInterface.getNetworkInterfaces();
        InterfaceAddress interfaceAddress = null;
        NetworkInterface ni;
        Inet4Address i4a;
        
        while (nienum.hasMoreElements()) {
            ni = nienum.nextElement();
            List<InterfaceAddress> ifList = ni.getInterfaceAddresses();
            for (InterfaceAddress ifa : ifList) {
                i4a = null;
                try {
                    // An IPv6 address makes the cast throw ClassCastException, which is swallowed
                    // so i4a stays null and that address is skipped.
                    i4a = (Inet4Address) ifa.getAddress();
                } catch (Exception e) {
                }
                if (Objects.nonNull(i4a) && !ifa.getAddress().isLoopbackAddress()) {
                    interfaceAddress = ifa;
                    // This leaves only the inner loop; the outer loop carries on with the next
                    // interface and may replace the result.
                    break;
                }
            }
        }
        
        // Null when no interface has a non-loopback IPv4 address, which registerNwCardTrapSetting
        // treats as a reason to skip every node.
        return interfaceAddress;
    }
}
