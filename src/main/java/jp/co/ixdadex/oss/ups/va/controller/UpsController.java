/*
 * Serves the UPS settings screen. The GET handler reads the network-card nodes of type code "1"
 * from the CSV store and has the status service check them. It then sorts the cards by IP address,
 * builds a link URL for each, and reads every card's shutdown action to choose one action to
 * preselect, before filling the model for the "ups" view. The save handler checks the login user's
 * authority and that the service is stopped, sends the chosen action to the cards, and writes the
 * stop condition and standby time into system info. It then redirects to /ups, where flash
 * attributes arrive through the @ModelAttribute parameters.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.NodeInfoWithUrlDto;
import jp.co.ixdadex.oss.ups.va.dto.NwCardSettingDto;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.UpsForm;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NwCardStatusService;
import jp.co.ixdadex.oss.ups.va.service.NwCardUtilsService;
import jp.co.ixdadex.oss.ups.va.util.UtilityTools;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * [UPS]画面コントローラ.
 */
@Controller
public class UpsController extends BaseController {

    /**
     * Used only by the GET handler, to check the card list read from the CSV store; its returned
     * list is treated as the connectable cards.
     */
    @Autowired
    NwCardStatusService nwCardStatusService;
    /**
     * Reads all cards' shutdown settings for display and writes the chosen action back on save.
     */
    @Autowired
    NwCardUtilsService nwCardUtilsService;

    /** 待ち時間初期値. */
    private final String SECOND_DEFAULT = "60";

    /** アクション種別：警告. */
    private final String WARNING = "1";

    /** アクション種別：無効. */
    private final String INVALID = "0";

    /** アクション種別：その他(空欄). */
    private final String BLANK = "9";

    /** 種別コード(停止-Network-Card)：Network-Card. */
    private final String TYPE_CODE_UPS_NWCARD = "1";

    /** httpポート種別：HTTP. */
    private final String HTTP_PORT_TYPE_HTTP = "1";

    /** 権限エラー. */
    private final String MESSAGE_AUTHORITY_ERROR = "200001";

    /** 稼働中チェックエラー.*/
    private final String MESSAGE_RUNNING_ERROR = "200003";

    /** 更新しました. */
    private final String MESSAGE_CONFILM = "200902";

    /** 異なるアクションが指定されています. */
    private final String MESSAGE_NETWORK_CARD_UNIFY_CHECK = "200903";

    /** Network-Cardが接続されていません. */
    private final String MESSAGE_NETWORK_CARD_NONE = "200904";

    /** Network-Cardの設定取得が失敗しました. */
    private final String MESSAGE_NETWORK_CARD_ERROR = "200905";

    /** Network-Cardが未接続です. */
    private final String MESSAGE_NETWORK_CARD_DISCONNECT = "200906";

    /** イベントログ(保存). */
    private final String EVENTLOG_SETTING_UPDATE = "BA203010";

    /** イベントログ処理名（設定処理：UPS設定）. */
    private final String EVENTLOG_PROCESS_NAME = "UPS設定";
    /** イベントログ処理内容（設定処理）. */
    private final String EVENTLOG_PROCESS_CONTENT = "更新";

    /**
     * コンストラクタ.
     */
    public UpsController() {
        super(UpsController.class);
    }

    /**
     * [UPS]画面初期表示 GETメソッド.
     * @param model Model
     * @param message メッセージ
     * @param errorMessage エラーメッセージ
     * @return ups.html
     * @throws Exception 例外
     */
    @GetMapping("/ups")
    public String ups(Model model,
                @ModelAttribute("message") String message,
                @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // The anonymous class's enclosing method yields this handler's own name ("ups"), which
        // tags the start and end debug lines.
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        List<NodeInfoEntity> networkCardList = new ArrayList<>();
        // Type code "1" selects network-card nodes; the status check below may replace this list.
        networkCardList = csvUtilService.getNodeInfoByType(TYPE_CODE_UPS_NWCARD);
        try {
            networkCardList = nwCardStatusService.getNwCardStatusAndCheckConnectable(networkCardList);
        } catch (Exception e) {
            networkCardList = new ArrayList<>();
            // On failure the list is emptied, so the zero-card branch renders only this error;
            // because errorMessage is now set, the "no card" message is not added there.
            errorMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_ERROR, new String[1], Locale.JAPAN);
        }

        // 接続可能台数取得
        int connections = networkCardList.size();

        // Also set when the settings fetch fails; both cases tell the template that no card data
        // is shown.
        boolean noneFlag = false;
        // 接続可能Networkカードが0台の場合
        if (connections == 0) {

            // Networkカード非接続フラグをTrueにする
            noneFlag = true;

            // メッセージが入っていない場合は、Networkカード未接続を表示する
            if (StringUtils.isEmpty(message) && StringUtils.isEmpty(errorMessage)) {
                // Added only when neither a flash message nor an error is present, so a message
                // from a save redirect or from the status check is not replaced.
                message = _messageSource.getMessage(MESSAGE_NETWORK_CARD_NONE, new String[1], Locale.JAPAN);
            }
            // This early return puts no form, URL list or counts in the model, only the flag and
            // the messages.
            model.addAttribute("noneFlag", noneFlag);
            model.addAttribute("message", message);
            model.addAttribute("errorMessage", errorMessage);
            // ヘッダ、サイドバー共通項目設定
            setModelCommonInfo(model);

            systemLogger.debug(methodName, "end");
            return "ups";
        }

        // IPアドレス順にソート
        Collections.sort(networkCardList, new Comparator<NodeInfoEntity>() {
            @Override
            public int compare(NodeInfoEntity t1, NodeInfoEntity t2) {
                return t1.getIpAddress().compareTo(t2.getIpAddress());
            }
        });

        // 停止台数取得：以下ルールに従って
        //・2台か1台の場合、接続台数と同じ値を設定する
        //・3台以上の場合、接続台数-1の値を設定する
        int stops = 0;
        // connections is at least 1 here because of the early return. Traced: 1→1, 2→2, 3→2, 5→4.
        if(connections == 1 || connections == 2) {
            stops = connections;
        } else {
            stops = connections - 1;
        }

        // 接続可能NetworkカードのURLリスト取得
        ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");
        List<NodeInfoWithUrlDto> nodeInfoWithUrlDtoList = new ArrayList<>();
        for (NodeInfoEntity nodeInfoEntity : networkCardList) {

            // HTTPS または HTTP
            String nwcardUrl = resourceBundle.getString("nwcard.url.https");
            // The HTTPS template is the default; only port type "1" switches to the HTTP template.
            if (HTTP_PORT_TYPE_HTTP.equals(nodeInfoEntity.getHttpPortType())) {
                nwcardUrl = resourceBundle.getString("nwcard.url.http");
            }
            if(StringUtils.isEmpty(nodeInfoEntity.getHttpPort())) {
                nwcardUrl = MessageFormat.format(nwcardUrl, nodeInfoEntity.getIpAddress());
            } else {
                nwcardUrl = MessageFormat.format(nwcardUrl, nodeInfoEntity.getIpAddress() + ":" + nodeInfoEntity.getHttpPort());
            }
            NodeInfoWithUrlDto nodeInfoWithUrlDto = new NodeInfoWithUrlDto();
            nodeInfoWithUrlDto.setNodeInfoEntity(nodeInfoEntity);
            nodeInfoWithUrlDto.setUrl(nwcardUrl);
            nodeInfoWithUrlDtoList.add(nodeInfoWithUrlDto);
        }

        // Networkカード設定取得
        List<NwCardSettingDto> nwCardSettingInfo = new ArrayList<>();
        try {
            // Settings come from a separate call and are not matched against networkCardList; on
            // failure the page still gets the URL list but no form or counts.
            nwCardSettingInfo = nwCardUtilsService.getNwCardSetting();
        } catch (Exception e) {

            // Networkカード非接続フラグをTrueにする
            noneFlag = true;

            // Networkカードから設定情報を取得失敗しました
            errorMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_ERROR, new String[1], Locale.JAPAN);
            model.addAttribute("nodeInfoWithUrlDtoList", nodeInfoWithUrlDtoList);
            model.addAttribute("noneFlag", noneFlag);
            model.addAttribute("errorMessage", errorMessage);
            // ヘッダ、サイドバー共通項目設定
            setModelCommonInfo(model);

            systemLogger.debug(methodName, "end");
            return "ups";
        }

        boolean disconnectFlag = false;
        String conflictMessage = null;
        List<NwCardSettingDto> connectNwCardSettingInfo = new ArrayList<>();
        // Only connected entries take part in choosing the action. The first disconnected entry
        // sets the flag and puts the disconnect text into conflictMessage; because of this, the
        // different-action message below is never set once any card is disconnected.
        for (NwCardSettingDto nwCardSettingDto : nwCardSettingInfo) {
            if (nwCardSettingDto.isConnected()) {

                // 接続中のみ渡す
                connectNwCardSettingInfo.add(nwCardSettingDto);
            } else {

                // Networkカードが未接続です
                if(StringUtils.isEmpty(conflictMessage)) {
                    disconnectFlag = true;
                    conflictMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_DISCONNECT, new String[1], Locale.JAPAN);
                }
                continue;
            }
        }

        // ①表示データ(アクション)。
        // 　　接続しているNetworkカード台数分のアクションステータスを取得し、同じアクションか判定する。
        // 　　→異なるアクションの場合、メッセージを表示し、優先順の高いアクションを選択状態にする。
        // 　　※アクションには0:無効(空欄なし)、1:警告(空欄なし)、9:その他(空欄あり)の３種類あるのでこの制限に従う。
        // 　　→同じアクションの場合、そのアクション種類を選択状態にする。
        String action = null;
        // 　　※異なるアクションが存在する場合の優先順は、警告>無効>その他である。
        for (NwCardSettingDto nwCardSettingDto : connectNwCardSettingInfo) {

            // Skips cards whose status object is null or empty, so they neither set the action nor
            // count as a conflict.
            if (StringUtils.isEmpty(nwCardSettingDto.getShutdownStatus())
                    || !nwCardSettingDto.getShutdownStatus().isPresent()) {
                continue;
            }
            if(StringUtils.isEmpty(action)) {
                // The first card with a status sets the starting action. A later card with another
                // value reaches the conflict message.
                action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());
                continue;
            }
            // The conflict text is set once, on the first card whose status differs from the
            // current action; it does not stop the priority selection that follows.
            if(StringUtils.isEmpty(conflictMessage) && !action.equals(String.valueOf(nwCardSettingDto.getShutdownStatus().get()))) {
                conflictMessage = _messageSource.getMessage(MESSAGE_NETWORK_CARD_UNIFY_CHECK, new String[1], Locale.JAPAN);
            }
            // Priority is warning "1" over invalid "0" over any other value. Traced for statuses
            // 2, 0, 1: action starts as "2", the 0 replaces it with "0", and the 1 replaces that
            // with "1".
            if(!WARNING.equals(action)
                    && WARNING.equals(String.valueOf(nwCardSettingDto.getShutdownStatus().get()))) {
                action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());
                continue;
            }
            if(!WARNING.equals(action)
                    && !INVALID.equals(action)
                    && INVALID.equals(String.valueOf(nwCardSettingDto.getShutdownStatus().get()))) {
                action = String.valueOf(nwCardSettingDto.getShutdownStatus().get());
            }
        }
        // 警告・無効以外のactionが存在していたら空欄を選択状態にする
        if (!StringUtils.isEmpty(action) && !WARNING.equals(action) && !INVALID.equals(action)) {
            // Any surviving value other than "1" or "0" is shown as the blank option; e.g.
            // statuses 2, 2 give "2", which becomes "9".
            action = BLANK;
        }

        // なにも取得できなかった場合はその他(空欄)を選択する
        if (connectNwCardSettingInfo.size() == 0) {
            // With no connected cards, blank wins even if a disconnected entry carried a status.
            action = BLANK;
        }
        // Reached only when connected cards exist but none had a status, in which case warning is
        // preselected.
        if (StringUtils.isEmpty(action)) {
            // 全パターンに引っかからない時は警告(空欄なし)を選択する
            action = WARNING;
        }

        // ②表示データ：ソフトウェア設定(待ち時間)
        // 　　システム情報から待ち時間を取得する。未設定の場合は初期値とする。
        SystemInfoEntity systemInfo = new SystemInfoEntity();
        systemInfo = csvUtilService.getSystemInfo();
        String softwareStandbyTime = null;
        // An empty stored standby time is shown as "60".
        if (StringUtils.isEmpty(systemInfo.getUpsStandbyTime())) {
            softwareStandbyTime = SECOND_DEFAULT;
        } else {
            softwareStandbyTime = systemInfo.getUpsStandbyTime();
        }

        // The form carries only the action and standby time; upsStopCondition is not filled for
        // display.
        UpsForm upsForm = new UpsForm();
        upsForm.setAction(action);
        upsForm.setSoftwareStandbyTime(softwareStandbyTime);

        model.addAttribute("upsForm", upsForm);
        model.addAttribute("noneFlag", noneFlag);
        model.addAttribute("nodeInfoWithUrlDtoList", nodeInfoWithUrlDtoList);
        model.addAttribute("connections", connections);
        model.addAttribute("stops", stops);
        model.addAttribute("conflictMessage", conflictMessage);
        model.addAttribute("disconnectFlag", disconnectFlag);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);

        // ヘッダ、サイドバー共通項目設定
        setModelCommonInfo(model);

        systemLogger.debug(methodName, "end");
        return "ups";
    }

    /**
     * [UPS]画面保存ボタン処理 POSTメソッド.
     * @param form Form
     * @param principal principal
     * @param redirectAttributes redirectAttributes
     * @return ups.html
     * @throws Exception 例外
     */
    @PostMapping("/ups/save")
    public String upsSave(UpsForm form,
                Principal principal,
                RedirectAttributes redirectAttributes) throws Exception {
        final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        String message = null;
        String errorMessage = null;

        // Assumes the request principal is an Authentication whose own principal is an AccountDto;
        // any other type fails the casts.
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();

        // ログインユーザが権限を持たない場合、処理を抜ける
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 権限ユーザではありません
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            // A true result from checkAuthorityUser rejects the save before the running check and
            // before anything is written.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/ups";
        }

        // サービス稼働中は処理を抜ける
        if (SharedInfo.isRunning()) {
            // 停止状態ではありません
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[]{SharedInfo.getStopStartStatus().getText()}, Locale.JAPAN);
            // The current stop/start status text is passed as the message argument.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

            systemLogger.debug(methodName, "end");
            return "redirect:/ups";
        }

        // UPSの設定を変更する
        // → ①「アクション」をNetworkカードに対して設定
        // 　　 ②「ソフトウェア設定(待ち時間)」をシステム情報に保存

        // Networkカードの設定値を変更する
        // アクション選択していなかった場合は何もしない
        if (!StringUtils.isEmpty(form.getAction())) {

            // 各パラメータを設定
            Optional<Integer> action = UtilityTools.parseOptionalInteger(form.getAction());
            // Only the action comes from the form; the standby time and the three outlet
            // parameters are built from null.
            Optional<Integer> upsStandbyTime = UtilityTools.parseOptionalInteger(null);
            Optional<Integer> outletA = UtilityTools.parseOptionalInteger(null);
            Optional<Integer> outletB = UtilityTools.parseOptionalInteger(null);
            Optional<Integer> outletC = UtilityTools.parseOptionalInteger(null);
            NwCardSettingDto nwCardSettingDto = new NwCardSettingDto(action, upsStandbyTime, outletA, outletB, outletC);

            // Runs only when an action was chosen; with no action the cards are left alone but
            // system info is still saved below.
            nwCardUtilsService.registerNwCardSetting(nwCardSettingDto);
        }

        // システム情報保存
        SystemInfoEntity systemInfo = new SystemInfoEntity();
        // The stored record is loaded first so that fields left empty in the form keep their
        // current values.
        systemInfo = csvUtilService.getSystemInfo();

        // 更新
        if (!StringUtils.isEmpty(form.getUpsStopCondition())) {
            systemInfo.setUpsStopCondition(form.getUpsStopCondition());
        }
        if (!StringUtils.isEmpty(form.getSoftwareStandbyTime())) {
            systemInfo.setUpsStandbyTime(form.getSoftwareStandbyTime());
        }
        // The whole record is written back, including the fields that were not changed.
        csvUtilService.updateSystemInfo(systemInfo);

        // イベントログ(保存)
        eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE,
                new String[]{EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT}, Locale.getDefault()));

        // 更新しました
        message = _messageSource.getMessage(MESSAGE_CONFILM, new String[1], Locale.JAPAN);
        // Flash attributes survive the redirect and reach ups() through
        // @ModelAttribute("message").
        redirectAttributes.addFlashAttribute("message", message);

        systemLogger.debug(methodName, "end");
        return "redirect:/ups";
    }
}
