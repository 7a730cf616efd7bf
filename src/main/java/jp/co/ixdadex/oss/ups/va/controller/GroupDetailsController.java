/*
 * Serves the shutdown-group details screen from CSV-backed group, priority and node records. The
 * GET handler builds the page, and four POST handlers change the priority records and then
 * redirect. Each POST runs the same authority check and SharedInfo running check first; on failure
 * it redirects with an error and the groupId as flash attributes, which the GET receives through
 * its @ModelAttribute parameters. The code treats a group's members as sharing one stop order and
 * one start order, ordered within the group by in-group values, all held as strings. Delete,
 * insert and machine removal sort the full list by padded order text and renumber rows up to the
 * first 999 or 1000 entry, once for stop orders and once for start orders, then write the whole
 * list back; save writes back only the rows named in the form.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.GroupDetailsForm;
import jp.co.ixdadex.oss.ups.va.form.GroupDetailsStartPriorityRow;
import jp.co.ixdadex.oss.ups.va.form.GroupDetailsStopPriorityRow;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * シャットダウングループ設定画面アクションコントローラクラス
 */
@Controller
public class GroupDetailsController extends BaseController {

    /**
     * コンストラクタ
     * 
     */
    public GroupDetailsController() {
        super(GroupDetailsController.class);
    }

    /** 機器種別コード(仮想マシン) */
    private final String TYPE_CODE_VIRTUAL_MACHINE = "2";

    /** 停止優先度(未設定) */
    private final String PRIORITY_NOT_SET = "999";

    /** 停止順序(vCSA) */
    private final String PRIORITY_VCSA = "1000";

    /** グループ設定時に最低限必要な優先度のレコード件数 */
    private final int GROUP_MIN = 2;

    /** 200001=管理者権限のユーザではありません。 */
    private final String MESSAGE_AUTHORITY_ERROR = "200001";

    /** 200003=xxx処理開始時はグループを変更できません。 */
    private final String MESSAGE_RUNNING_ERROR = "200003";

    /** 200801=処理を完了しました。 */
    private final String MESSAGE_COMPLETE = "200801";

    /** 200802=グループを削除しました。 */
    private final String MESSAGE_DELETE = "200802";

    /** 200803=グループの設定(2台以上)が必要です。 */
    private final String MESSAGE_ERROR = "200803";

    /** 監査ログ(グループ情報更新) */
    private final String EVENTLOG_SETTING_UPDATE = "BA203010";

    /** 監査ログ(処理名) */
    private final String EVENTLOG_PROCESS_NAME = "グループ設定";

    /** 監査ログ(処理内容更新) */
    private final String EVENTLOG_PROCESS_CONTENT_UPDATE = "更新";

    /** 監査ログ(処理内容削除) */
    private final String EVENTLOG_PROCESS_CONTENT_DELETE = "削除";

    /**
     * シャットダウングループ設定画面ページ表示
     * 
     * @param form
     * @param model
     * @param groupId
     * @param message
     * @param errorMessage
     * @return
     */
    @GetMapping("/group/details")
    public String groupDetails(GroupDetailsForm form, Model model,
            @ModelAttribute("groupId") String groupId, @ModelAttribute("message") String message,
            @ModelAttribute("errorMessage") String errorMessage) throws Exception {

        // Builds the page model. groupId, message and errorMessage usually arrive as flash
        // attributes set by the POST handlers below before their redirect. The anonymous Object
        // subclass lets getEnclosingMethod report this method's name for the start and end debug
        // lines, and every handler here uses the same idiom.
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // -----------------------------------------
        // グループ情報取得
        // -----------------------------------------
        List<GroupInfoEntity> groupInfoList = new ArrayList<>();
        // csvUtilService, systemLogger, eventLogger and _messageSource are not declared in this
        // class, so they are inherited through BaseController. The empty ArrayList above is
        // replaced at once by this result.
        groupInfoList = csvUtilService.getGroupInfo();

        // グループIDに対するグループ名の取得
        String groupName = null;
        // Linear search by group id that stops at the first match. If no group matches, groupName
        // stays null and the view receives null for it.
        for (GroupInfoEntity groupInfo : groupInfoList) {
            if (groupId.equals(groupInfo.getGroupId())) {
                groupName = groupInfo.getGroupName();
                break;
            }
        }

        // -----------------------------------------
        // 優先度情報取得
        // -----------------------------------------
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
        priorityInfoList = csvUtilService.getPriorityInfo();

        // 該当グループ設定の優先度情報を取得
        List<PriorityInfoEntity> priorityInfoGroupList = new ArrayList<>();
        // Collects only this group's priority rows. groupId is the receiver of equals, so a row
        // with a null group id simply fails the test.
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {
            if (groupId.equals(priorityInfo.getGroupId())) {
                priorityInfoGroupList.add(priorityInfo);
            }
        }

        // -----------------------------------------
        // ノード情報取得
        // -----------------------------------------
        List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
        nodeInfoList = csvUtilService.getNodeInfo();

        List<GroupDetailsStopPriorityRow> stopPriorityList = new ArrayList<>();
        List<GroupDetailsStartPriorityRow> startPriorityList = new ArrayList<>();
        // Joins each group row to its node by machine id to get the host name and description. The
        // inner break takes the first matching node, and a row with no matching node is left out
        // of both tables. Each matched row yields one stop row and one start row with the same
        // priorityInfoId, which groupSave later uses to match the posted values back to stored
        // rows.
        for (PriorityInfoEntity priorityInfo : priorityInfoGroupList) {

            for (NodeInfoEntity nodeInfo : nodeInfoList) {

                if (priorityInfo.getMachineId().equals(nodeInfo.getMachineId())) {

                    // 停止順序一覧にデータを設定
                    GroupDetailsStopPriorityRow stopPriority = new GroupDetailsStopPriorityRow();
                    stopPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
                    stopPriority.setStopOrderInGroup(priorityInfo.getStopOrderInGroup());
                    stopPriority.setHostName(nodeInfo.getHostName());
                    stopPriority.setDescription(nodeInfo.getDescription());
                    stopPriority.setStopTimeoutPeriod(priorityInfo.getStopTimeoutPeriod());
                    stopPriorityList.add(stopPriority);

                    // 起動順序一覧にデータを設定
                    GroupDetailsStartPriorityRow startPriority = new GroupDetailsStartPriorityRow();
                    startPriority.setPriorityInfoId(priorityInfo.getPriorityInfoId());
                    startPriority.setStartOrderInGroup(priorityInfo.getStartOrderInGroup());
                    startPriority.setHostName(nodeInfo.getHostName());
                    startPriority.setDescription(nodeInfo.getDescription());
                    startPriority.setStartTime(priorityInfo.getStartTime());
                    startPriorityList.add(startPriority);

                    break;
                }
            }
        }

        // 停止順序一覧をグループ内停止順でソート
        Collections.sort(stopPriorityList, new Comparator<GroupDetailsStopPriorityRow>() {
            public int compare(GroupDetailsStopPriorityRow t1,
                    GroupDetailsStopPriorityRow t2) {
                // "$1" and "$2" are literal text, not argument indexes, because the specifiers are
                // %4s and %s; only the padded order and the host name vary. Left-padding to width
                // 4 makes numeric orders of up to four digits compare by value. For example, order
                // 2 on vm-b gives "$1   2$2vm-b" and order 10 on vm-a gives "$1  10$2vm-a"; a
                // space sorts before any digit, so order 2 comes first. Equal orders fall back to
                // host name.
                final String t1str = String.format("$1%4s$2%s",
                        t1.getStopOrderInGroup(),
                        t1.getHostName());
                final String t2str = String.format("$1%4s$2%s",
                        t2.getStopOrderInGroup(),
                        t2.getHostName());
                return t1str.compareTo(t2str);
            }
        });

        // 起動順序一覧をグループ内起動順でソート
        Collections.sort(startPriorityList, new Comparator<GroupDetailsStartPriorityRow>() {
            public int compare(GroupDetailsStartPriorityRow t1,
                    GroupDetailsStartPriorityRow t2) {
                // Uses the same key shape as the stop list but built from the in-group start
                // order, so the two tables can list the members in different sequences.
                final String t1str = String.format("$1%4s$2%s",
                        t1.getStartOrderInGroup(),
                        t1.getHostName());
                final String t2str = String.format("$1%4s$2%s",
                        t2.getStartOrderInGroup(),
                        t2.getHostName());
                return t1str.compareTo(t2str);
            }
        });

        // A new form object carries both sorted lists to the view under the name groupDetailsForm.
        GroupDetailsForm groupDetailsForm = new GroupDetailsForm();
        groupDetailsForm.setStopPriorityList(stopPriorityList);
        groupDetailsForm.setStartPriorityList(startPriorityList);

        // -----------------------------------------
        // 優先度情報抽出処理
        // -----------------------------------------
        // 仮想マシンでグループ未設定かつ起動順序設定済みのもの
        List<PriorityInfoEntity> priorityInfoExtractList = new ArrayList<>();
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {

            // A row is an add candidate only if its type code is "2", it belongs to no group, and
            // it has a start order. Spring's StringUtils.isEmpty treats null and "" alike, so a
            // missing group id and an empty one both count as no group.
            if (TYPE_CODE_VIRTUAL_MACHINE.equals(priorityInfo.getTypeCode()) &&
                    StringUtils.isEmpty(priorityInfo.getGroupId()) &&
                    !StringUtils.isEmpty(priorityInfo.getStartOrder())) {
                priorityInfoExtractList.add(priorityInfo);
            }
        }

        // -----------------------------------------
        // 追加候補の仮想マシン一覧作成
        // -----------------------------------------
        List<GroupDetailsForm> machineList = new ArrayList<>();
        for (PriorityInfoEntity priorityInfo : priorityInfoExtractList) {

            for (NodeInfoEntity nodeInfo : nodeInfoList) {

                // Each candidate becomes a GroupDetailsForm that holds only the machine fields,
                // its priorityInfoId and host name. A candidate with no matching node is dropped,
                // and the first matching node wins.
                if (priorityInfo.getMachineId().equals(nodeInfo.getMachineId())) {

                    GroupDetailsForm machine = new GroupDetailsForm();
                    machine.setMachinePriorityInfoId(priorityInfo.getPriorityInfoId());
                    machine.setMachineHostName(nodeInfo.getHostName());
                    machineList.add(machine);
                    break;
                }
            }
        }

        // ホスト名でソート
        Collections.sort(machineList, new Comparator<GroupDetailsForm>() {
            public int compare(GroupDetailsForm t1, GroupDetailsForm t2) {
                // Plain String ordering on host names, which is case sensitive, so uppercase names
                // sort before lowercase ones.
                return t1.getMachineHostName().compareTo(t2.getMachineHostName());
            }
        });

        // initialize
        model.addAttribute("groupId", groupId);
        // groupId goes back into the model so the page's forms can post it again. message and
        // errorMessage are passed on exactly as they arrived.
        model.addAttribute("groupName", groupName);
        model.addAttribute("groupDetailsForm", groupDetailsForm);
        model.addAttribute("machineList", machineList);
        model.addAttribute("message", message);
        model.addAttribute("errorMessage", errorMessage);

        setModelCommonInfo(model);

        systemLogger.debug(methodName, "end");

        // Renders the group_details view directly rather than redirecting.
        return "group_details";
    }

    /**
     * シャットダウングループ設定画面ページ保存
     * 
     * @param groupId
     * @param form
     * @param principal
     * @param redirectAttributes
     * @return
     */
    @PostMapping("/group/details/save")
    public String groupSave(@RequestParam("groupId") String groupId,
            GroupDetailsForm form, Principal principal,
            RedirectAttributes redirectAttributes) throws Exception {

        // Saves edits to a group's in-group stop and start orders, stop timeouts and start times.
        // It changes no group membership and no overall stop or start order.
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // 画面表示メッセージ
        String message = null;
        // 画面表示エラーメッセージ
        String errorMessage = null;

        // アカウント情報取得
        final Authentication auth = (Authentication) principal;
        // The principal is cast to Authentication, and its principal is cast to AccountDto. This
        // requires an authenticated request whose user object is an AccountDto; any other type
        // throws ClassCastException. The same sequence opens every POST handler here.
        final AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ***********************************************************************
        // アプリケーション共通チェック処理開始
        // ***********************************************************************
        // A01 管理者権限チェック
        // ***********************************************************************
        // アカウント情報取得 ログイン画面から認証情報を取得する
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 管理者権限なしの場合
            // メッセージID:200001 管理者権限のユーザではありません。
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR,
                    new String[1], Locale.JAPAN);
            // Flash attributes survive the redirect and reach groupDetails as its @ModelAttribute
            // parameters. groupId is included so the page reopens the same group.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // A02 停止起動状態チェック
        if (SharedInfo.isRunning()) {
            // 停止・起動処理中の場合
            // メッセージID:200003 xxx処理開始時はグループを変更できません。
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            // The running check comes after the authority check. SharedInfo's current status text
            // is passed as the single argument of message 200003.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // ***********************************************************************
        // アプリケーション共通チェック処理終了
        // ***********************************************************************

        // -----------------------------------------
        // 優先度情報取得
        // -----------------------------------------
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
        // Rows are loaded fresh from the file. The form supplies only ids and the editable values.
        priorityInfoList = csvUtilService.getPriorityInfo();

        // -----------------------------------------
        // 優先度情報抽出処理
        // -----------------------------------------
        // 対象グループに設定された優先度情報を抽出
        List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<>();
        // Walks every stored row and applies the stop-row values when the ids match. Only matched
        // rows go into the update list, so rows that were not posted are not written by this
        // handler. If an id is posted twice, the first stop row carrying it is the one applied.
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {
            for (GroupDetailsStopPriorityRow stopPriorityRow : form.getStopPriorityList()) {
                if (priorityInfo.getPriorityInfoId().equals(stopPriorityRow.getPriorityInfoId())) {
                    priorityInfo.setStopOrderInGroup(stopPriorityRow.getStopOrderInGroup());
                    priorityInfo.setStopTimeoutPeriod(stopPriorityRow.getStopTimeoutPeriod());
                    updatePriorityInfoList.add(priorityInfo);
                    break;
                }
            }
        }
        // Start values are applied only to rows already matched by a stop row, so a start row
        // whose id has no stop row is ignored. The entities are changed in place, so the update
        // list holds the same objects as priorityInfoList.
        for (int i = 0; i < updatePriorityInfoList.size(); i++) {
            PriorityInfoEntity updatePriorityInfo = updatePriorityInfoList.get(i);
            for (GroupDetailsStartPriorityRow startPriorityRow : form.getStartPriorityList()) {
                if (updatePriorityInfo.getPriorityInfoId().equals(startPriorityRow.getPriorityInfoId())) {
                    updatePriorityInfo.setStartOrderInGroup(startPriorityRow.getStartOrderInGroup());
                    updatePriorityInfo.setStartTime(startPriorityRow.getStartTime());
                    break;
                }
            }
        }

        // 優先度情報更新
        csvUtilService.updatePriorityInfo(updatePriorityInfoList);

        // 監査ログ更新ログ出力
        eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE,
                new String[] { EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT_UPDATE }, Locale.getDefault()));

        // 画面表示メッセージ
        // 処理を完了しました。
        message = _messageSource.getMessage(MESSAGE_COMPLETE,
                new String[1], Locale.JAPAN);
        // new String[1] passes one null argument to the message. The success message and groupId
        // go back by flash so the redirected GET shows them.
        redirectAttributes.addFlashAttribute("message", message);
        redirectAttributes.addFlashAttribute("groupId", groupId);

        systemLogger.debug(methodName, "end");

        return "redirect:/group/details";
    }

    /**
     * シャットダウングループ設定画面ページ削除
     * 
     * @param groupId
     * @param principal
     * @param redirectAttributes
     * @return
     */
    @PostMapping("/group/details/delete")
    public String groupDelete(@RequestParam("deleteGroupId") String groupId,
            Principal principal, RedirectAttributes redirectAttributes) throws Exception {

        // Dissolves a group. Each member gets its own stop and start order following its in-group
        // sequence, the rows behind the group are shifted to make room, the members lose their
        // group id, and the group record is deleted. It redirects to the group list on success,
        // but to the details page when a check fails.
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // 画面表示メッセージ
        String message = null;
        // 画面表示エラーメッセージ
        String errorMessage = null;

        // アカウント情報取得
        final Authentication auth = (Authentication) principal;
        final AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ***********************************************************************
        // アプリケーション共通チェック処理開始
        // ***********************************************************************
        // A01 管理者権限チェック
        // ***********************************************************************
        // アカウント情報取得 ログイン画面から認証情報を取得する
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 管理者権限なしの場合
            // メッセージID:200001 管理者権限のユーザではありません。
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR,
                    new String[1], Locale.JAPAN);
            // Same guards as groupSave. On failure the redirect goes to the details page with
            // groupId, not to the group list.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // A02 停止起動状態チェック
        if (SharedInfo.isRunning()) {
            // 停止・起動処理中の場合
            // メッセージID:200003 xxx処理開始時はグループを変更できません。
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // ***********************************************************************
        // アプリケーション共通チェック処理終了
        // ***********************************************************************

        // -----------------------------------------
        // 優先度情報取得
        // -----------------------------------------
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
        priorityInfoList = csvUtilService.getPriorityInfo();

        // -----------------------------------------
        // 停止順序更新
        // 停止順序を昇順にソート
        // -----------------------------------------
        List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<>(priorityInfoList);
        // Sorts a copy of the whole list by stop order, then by in-group stop order text, so one
        // group's members are adjacent and in their in-group sequence. Width-4 padding puts "  12"
        // before " 999" before "1000", so every row below 999 is visited before the loop reaches
        // its break.
        Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {
            public int compare(PriorityInfoEntity t1,
                    PriorityInfoEntity t2) {
                final String t1str = String.format("$1%4s$2%s",
                        t1.getStopOrder(),
                        t1.getStopOrderInGroup());
                final String t2str = String.format("$1%4s$2%s",
                        t2.getStopOrder(),
                        t2.getStopOrderInGroup());
                return t1str.compareTo(t2str);
            }
        });

        // 削除対象グループの優先度を設定を解除
        boolean groupFlag = false;
        // groupCount counts members met so far and is also the amount added to every later row.
        // groupFlag marks that the current row was a member, so that row is not shifted a second
        // time.
        int groupCount = 0;
        for (int i = 0; i < updatePriorityInfoList.size(); i++) {
            PriorityInfoEntity priorityInfo = updatePriorityInfoList.get(i);
            // Rows with an empty stop order are skipped entirely: they are neither counted nor
            // shifted.
            if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
                if (groupId.equals(priorityInfo.getGroupId())) {
                    // 対象グループ「削除対象」
                    groupCount++;
                    // The n-th member met gets the shared order plus n-1, so three members at
                    // shared order 3 become 3, 4 and 5.
                    int stopOrder = Integer.parseInt(priorityInfo.getStopOrder()) + (groupCount - 1);
                    priorityInfo.setStopOrder(String.valueOf(stopOrder));
                    priorityInfo.setStopOrderInGroup(null);
                    groupFlag = true;
                }
                // 除外優先度「vCSA,未設定」
                if (PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder()) ||
                        PRIORITY_VCSA.equals(priorityInfo.getStopOrder())) {
                    // The 999 and 1000 checks run after a member's renumbering. The first row at
                    // either value ends the pass, leaving it and every later row unchanged.
                    break;
                } else {
                    // Before any member is met, the order is parsed and written back unchanged.
                    // After the members, each later row is raised by groupCount-1. For example,
                    // with three members at 3, rows at 4 and 5 become 6 and 7, right after the
                    // members now at 3, 4 and 5.
                    if (!groupFlag && groupCount == 0) {
                        // 対象グループ「未選択」  引き継ぐ
                        int stopOrder = Integer.parseInt(priorityInfo.getStopOrder());
                        priorityInfo.setStopOrder(String.valueOf(stopOrder));
                    } else if (!groupFlag) {
                        // 対象グループ「未選択」  加算する
                        int stopOrder = Integer.parseInt(priorityInfo.getStopOrder()) + (groupCount - 1);
                        priorityInfo.setStopOrder(String.valueOf(stopOrder));
                    }
                    // Reset after every row that does not break, so only a member row is exempt
                    // from the shift.
                    groupFlag = false;
                }
            }
        }

        // -----------------------------------------
        // 起動順序更新
        // 起動順序を昇順にソート
        // -----------------------------------------
        Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {
            // Re-sorts the same entities by start order. The members still carry the group id and
            // startOrderInGroup, because the stop pass cleared only stopOrderInGroup, so they are
            // found again in their in-group start sequence.
            public int compare(PriorityInfoEntity t1,
                    PriorityInfoEntity t2) {
                final String t1str = String.format("$1%4s$2%s",
                        t1.getStartOrder(),
                        t1.getStartOrderInGroup());
                final String t2str = String.format("$1%4s$2%s",
                        t2.getStartOrder(),
                        t2.getStartOrderInGroup());
                return t1str.compareTo(t2str);
            }
        });

        // 削除対象グループの優先度を設定を解除
        groupFlag = false;
        groupCount = 0;
        for (int i = 0; i < updatePriorityInfoList.size(); i++) {
            PriorityInfoEntity priorityInfo = updatePriorityInfoList.get(i);
            if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
                if (groupId.equals(priorityInfo.getGroupId())) {
                    // 対象グループ「削除対象」
                    groupCount++;
                    // Applies the same renumbering as the stop pass, now to start orders. The
                    // group id is cleared only in this pass, because the stop pass above needed it
                    // to find the members.
                    int StartOrder = Integer.parseInt(priorityInfo.getStartOrder()) + (groupCount - 1);
                    priorityInfo.setStartOrder(String.valueOf(StartOrder));
                    // 対象グループ「削除対象」から対象グループ情報を解除
                    priorityInfo.setGroupId(null);
                    priorityInfo.setStartOrderInGroup(null);
                    groupFlag = true;
                }
                // 除外優先度「vCSA,未設定」
                if (PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder()) ||
                        PRIORITY_VCSA.equals(priorityInfo.getStartOrder())) {
                    // The start pass also ends at the first start order of 999 or 1000.
                    break;
                } else {
                    // Non-member start orders before the group are kept, and those after it are
                    // raised by groupCount-1, as in the stop pass.
                    if (!groupFlag && groupCount == 0) {
                        // 対象グループ「未選択」  引き継ぐ
                        int StartOrder = Integer.parseInt(priorityInfo.getStartOrder());
                        priorityInfo.setStartOrder(String.valueOf(StartOrder));
                    } else if (!groupFlag) {
                        // 対象グループ「未選択」  加算する
                        int StartOrder = Integer.parseInt(priorityInfo.getStartOrder()) + (groupCount - 1);
                        priorityInfo.setStartOrder(String.valueOf(StartOrder));
                    }
                    groupFlag = false;
                }
            }
        }

        // 優先度情報更新
        csvUtilService.updatePriorityInfo(updatePriorityInfoList);

        // グループ情報削除
        List<String> targetlist = new ArrayList<String>();
        // The priority file is written before the group record is removed. deleteGroupInfo takes a
        // list, here holding just the one group id.
        targetlist.add(groupId);
        csvUtilService.deleteGroupInfo(targetlist);

        // 監査ログ更新ログ出力
        eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE,
                new String[] { EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT_DELETE }, Locale.getDefault()));

        // 画面表示メッセージ
        // グループを削除しました。
        message = _messageSource.getMessage(MESSAGE_DELETE,
                new String[1], Locale.JAPAN);
        // On success only the message is flashed, and the redirect goes to /group/list.
        redirectAttributes.addFlashAttribute("message", message);

        systemLogger.debug(methodName, "end");

        return "redirect:/group/list";
    }

    /**
     * 仮想マシン追加処理
     * 
     * @param groupId
     * @param priorityInfoId
     * @param principal
     * @param redirectAttributes
     * @return
     */
    @PostMapping("/group/details/machine/insert")
    public String machineInsert(@RequestParam("machineInsertGroupId") String groupId,
            @RequestParam("selectPriorityInfoId") String priorityInfoId,
            Principal principal, RedirectAttributes redirectAttributes) throws Exception {

        // Adds the candidate row priorityInfoId to group groupId. The row takes the group's stop
        // and start order and the group's largest in-group orders, and the rows between its old
        // place and the group are renumbered to close the gap.
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // 画面表示エラーメッセージ
        String errorMessage = null;

        // アカウント情報取得
        final Authentication auth = (Authentication) principal;
        final AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ***********************************************************************
        // アプリケーション共通チェック処理開始
        // ***********************************************************************
        // A01 管理者権限チェック
        // ***********************************************************************
        // アカウント情報取得 ログイン画面から認証情報を取得する
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 管理者権限なしの場合
            // メッセージID:200001 管理者権限のユーザではありません。
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR,
                    new String[1], Locale.JAPAN);
            // Guard failures return to the details page of groupId with the error and change
            // nothing.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // A02 停止起動状態チェック
        if (SharedInfo.isRunning()) {
            // 停止・起動処理中の場合
            // メッセージID:200003 xxx処理開始時はグループを変更できません。
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // ***********************************************************************
        // アプリケーション共通チェック処理終了
        // ***********************************************************************

        // -----------------------------------------
        // 優先度情報取得
        // -----------------------------------------
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
        priorityInfoList = csvUtilService.getPriorityInfo();

        // -----------------------------------------
        // 該当グループ設定の優先度情報を取得
        // -----------------------------------------
        List<PriorityInfoEntity> priorityInfoGroupList = new ArrayList<>();
        // Collects the current members of the target group so their shared orders and largest
        // in-group orders can be read.
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {
            if (groupId.equals(priorityInfo.getGroupId())) {
                priorityInfoGroupList.add(priorityInfo);
            }
        }

        // The first member's orders are taken as the group's. They are read before any row
        // changes, so the loops below compare against the old values. get(0) requires the group to
        // have at least one member; an empty group throws IndexOutOfBoundsException.
        String groupStopOrder = priorityInfoGroupList.get(0).getStopOrder();
        String groupStartOrder = priorityInfoGroupList.get(0).getStartOrder();

        // -----------------------------------------
        // グループ内停止順序の最大値を取得
        // -----------------------------------------
        Collections.sort(priorityInfoGroupList, new Comparator<PriorityInfoEntity>() {
            public int compare(PriorityInfoEntity t1,
                    PriorityInfoEntity t2) {
                // Descending sort, because t2 is compared to t1, on the in-group stop order padded
                // to width 3; the "$1" is literal text. get(0) therefore holds the largest value,
                // for example "$1 12" above "$1  9".
                final String t1str = String.format("$1%3s",
                        t1.getStopOrderInGroup());
                final String t2str = String.format("$1%3s",
                        t2.getStopOrderInGroup());
                return t2str.compareTo(t1str);
            }
        });
        // The added row reuses this largest value, so it ties for the last in-group stop position
        // with the member that already holds it.
        String stopOrderInGroupMax = priorityInfoGroupList.get(0).getStopOrderInGroup();

        // -----------------------------------------
        // グループ内起動順序の最大値を取得
        // -----------------------------------------
        Collections.sort(priorityInfoGroupList, new Comparator<PriorityInfoEntity>() {
            public int compare(PriorityInfoEntity t1,
                    PriorityInfoEntity t2) {
                final String t1str = String.format("$1%3s",
                        t1.getStartOrderInGroup());
                final String t2str = String.format("$1%3s",
                        t2.getStartOrderInGroup());
                return t2str.compareTo(t1str);
            }
        });
        // The same descending sort on in-group start orders leaves the largest at index 0, and the
        // added row takes it.
        String startOrderInGroupMax = priorityInfoGroupList.get(0).getStartOrderInGroup();

        // -----------------------------------------
        // 停止順序更新
        // 停止順序を昇順にソート
        // -----------------------------------------
        List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<>(priorityInfoList);
        // Sorts a copy of all rows by stop order, then in-group text, so the walk below meets rows
        // in stop sequence and ends at the first 999 or 1000.
        Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {
            public int compare(PriorityInfoEntity t1,
                    PriorityInfoEntity t2) {
                final String t1str = String.format("$1%4s$2%s",
                        t1.getStopOrder(),
                        t1.getStopOrderInGroup());
                final String t2str = String.format("$1%4s$2%s",
                        t2.getStopOrder(),
                        t2.getStopOrderInGroup());
                return t1str.compareTo(t2str);
            }
        });

        // 対象グループに優先度を再設定
        boolean decrementFlag = false;
        // decrementFlag turns on at the added row. Every row after it, up to the first 999 or
        // 1000, moves one order earlier to fill the place the row left.
        for (int i = 0; i < updatePriorityInfoList.size(); i++) {
            PriorityInfoEntity priorityInfo = updatePriorityInfoList.get(i);
            if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
                // 除外優先度「vCSA,未設定」
                if (PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder()) ||
                        PRIORITY_VCSA.equals(priorityInfo.getStopOrder())) {
                    break;
                } else {
                    // The decrement test comes before the id match, so the added row itself is not
                    // decremented; only the rows after it are.
                    if (decrementFlag) {
                        // 対象行以降の優先度 再設定
                        final int stopOrder = Integer.parseInt(priorityInfo.getStopOrder()) - 1;
                        priorityInfo.setStopOrder(String.valueOf(stopOrder));
                    }
                    // 対象行に優先度を設定
                    if (priorityInfoId.equals(priorityInfo.getPriorityInfoId())) {
                        // The row takes the group's stop order and groupId; a row ahead of the group
                        // takes one less, as the group moves up into its place. The start loop below
                        // does not set groupId again.
                        priorityInfo.setStopOrder(Integer.parseInt(priorityInfo.getStopOrder()) < Integer.parseInt(groupStopOrder)
                                ? String.valueOf(Integer.parseInt(groupStopOrder) - 1) : groupStopOrder);
                        priorityInfo.setGroupId(groupId);
                        priorityInfo.setStopOrderInGroup(stopOrderInGroupMax);
                        // Example with the group at 5: a row at 2 gets 4, then the rows at 3 and 4
                        // and the members at 5 drop to 2, 3 and 4, so the added row ends at 4 with
                        // the members. A row at 7 gets 5 at once, the members stay at 5, and a row
                        // at 8 becomes 7.
                        decrementFlag = true;
                    }
                }
            }
        }

        // -----------------------------------------
        // 起動順序更新
        // 起動順序を昇順にソート
        // -----------------------------------------
        Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {
            public int compare(PriorityInfoEntity t1,
                    PriorityInfoEntity t2) {
                final String t1str = String.format("$1%4s$2%s",
                        t1.getStartOrder(),
                        t1.getStartOrderInGroup());
                final String t2str = String.format("$1%4s$2%s",
                        t2.getStartOrder(),
                        t2.getStartOrderInGroup());
                return t1str.compareTo(t2str);
            }
        });

        // 対象グループに優先度を再設定
        decrementFlag = false;
        // Runs the same walk over start orders after re-sorting by them. The stop pass has already
        // set the row's group id, which this pass leaves unchanged.
        for (int i = 0; i < updatePriorityInfoList.size(); i++) {
            PriorityInfoEntity priorityInfo = updatePriorityInfoList.get(i);
            if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
                // 除外優先度「vCSA,未設定」
                if (PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder()) ||
                        PRIORITY_VCSA.equals(priorityInfo.getStartOrder())) {
                    break;
                } else {
                    // As in the stop pass, only rows after the added row are decremented.
                    if (decrementFlag) {
                        // 対象行以降の優先度 再設定
                        final int StartOrder = Integer.parseInt(priorityInfo.getStartOrder()) - 1;
                        priorityInfo.setStartOrder(String.valueOf(StartOrder));
                    }
                    // 対象行に優先度を設定
                    if (priorityInfoId.equals(priorityInfo.getPriorityInfoId())) {
                        // groupStartOrder was read before any change; a row ahead of the group
                        // takes one less, as the group moves up into its place.
                        priorityInfo.setStartOrder(Integer.parseInt(priorityInfo.getStartOrder()) < Integer.parseInt(groupStartOrder)
                                ? String.valueOf(Integer.parseInt(groupStartOrder) - 1) : groupStartOrder);
                        // The added row takes the largest in-group start order read earlier, tying
                        // with the member that holds it.
                        priorityInfo.setStartOrderInGroup(startOrderInGroupMax);
                        decrementFlag = true;
                    }
                }
            }
        }
        // 優先度情報更新
        csvUtilService.updatePriorityInfo(updatePriorityInfoList);

        // 監査ログ更新ログ出力
        eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE,
                new String[] { EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT_UPDATE }, Locale.getDefault()));

        // No message is flashed on success. Only groupId is flashed, so the page reopens the same
        // group.
        redirectAttributes.addFlashAttribute("groupId", groupId);

        systemLogger.debug(methodName, "end");

        return "redirect:/group/details";
    }

    /**
     * 仮想マシン削除処理
     * 
     * @param groupId
     * @param priorityInfoId
     * @param principal
     * @param redirectAttributes
     * @return
     */
    @PostMapping("/group/details/machine/delete")
    public String machineDelete(@RequestParam("machineDeleteGroupId") String groupId,
            @RequestParam("machineDeletePriorityInfoId") String priorityInfoId,
            Principal principal, RedirectAttributes redirectAttributes) throws Exception {

        // Removes priorityInfoId from group groupId when at least two members would remain. The
        // row is placed alone one order after the group, the rows after it move back one, and its
        // group id is cleared.
        final String methodName = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, "start");

        // 画面表示エラーメッセージ
        String errorMessage = null;

        // アカウント情報取得
        final Authentication auth = (Authentication) principal;
        final AccountDto userDetails = (AccountDto) auth.getPrincipal();
        final String loginUser = userDetails.getUsername();

        // ***********************************************************************
        // アプリケーション共通チェック処理開始
        // ***********************************************************************
        // A01 管理者権限チェック
        // ***********************************************************************
        // アカウント情報取得 ログイン画面から認証情報を取得する
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            // 管理者権限なしの場合
            // メッセージID:200001 管理者権限のユーザではありません。
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR,
                    new String[1], Locale.JAPAN);
            // Same guards as the other handlers. Failures return to this group's details page.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // A02 停止起動状態チェック
        if (SharedInfo.isRunning()) {
            // 停止・起動処理中の場合
            // メッセージID:200003 xxx処理開始時はグループを変更できません。
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
                    new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            redirectAttributes.addFlashAttribute("groupId", groupId);

            systemLogger.debug(methodName, "end");
            return "redirect:/group/details";
        }

        // ***********************************************************************
        // アプリケーション共通チェック処理終了
        // ***********************************************************************

        // -----------------------------------------
        // 優先度情報取得
        // -----------------------------------------
        List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
        priorityInfoList = csvUtilService.getPriorityInfo();

        // -----------------------------------------
        // 削除後も2台以上残る場合のみ処理を実施
        // -----------------------------------------
        // 対象グループ設定の優先度情報を抽出
        List<PriorityInfoEntity> priorityInfoGroupList = new ArrayList<>();
        // Counts the group's current members to decide whether one can be removed.
        for (PriorityInfoEntity priorityInfo : priorityInfoList) {
            if (groupId.equals(priorityInfo.getGroupId())) {
                priorityInfoGroupList.add(priorityInfo);
            }
        }
        // The group must have three or more members now. With two or fewer, no row changes and
        // error 200803 is flashed instead.
        if (GROUP_MIN < priorityInfoGroupList.size()) { // 一覧が3台以上の場合のみ処理を実施

            // -----------------------------------------
            // 停止順序更新
            // 停止順序を昇順にソート
            // -----------------------------------------
            List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<>(priorityInfoList);
            // Sorts a copy of all rows by stop order, then in-group text, so rows after the group
            // are met after every member.
            Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {
                public int compare(PriorityInfoEntity t1,
                        PriorityInfoEntity t2) {
                    final String t1str = String.format("$1%4s$2%s",
                            t1.getStopOrder(),
                            t1.getStopOrderInGroup());
                    final String t2str = String.format("$1%4s$2%s",
                            t2.getStopOrder(),
                            t2.getStopOrderInGroup());
                    return t1str.compareTo(t2str);
                }
            });

            // 対象グループから該当仮想マシン優先度設定を解除
            boolean incrementFlag = false;
            // incrementFlag turns on at the removed row. After it, each row outside this group is
            // raised by one, while the remaining members keep their shared order because their
            // group id is still set during this pass.
            for (int i = 0; i < updatePriorityInfoList.size(); i++) {
                PriorityInfoEntity priorityInfo = updatePriorityInfoList.get(i);
                if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
                    // 除外優先度「vCSA,未設定」 処理終了
                    if (PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder()) ||
                            PRIORITY_VCSA.equals(priorityInfo.getStopOrder())) {
                        break;
                    } else {
                        // 削除対象以降の優先度 再設定
                        if (incrementFlag && !groupId.equals(priorityInfo.getGroupId())) {
                            // The membership test keeps the remaining members, and the removed row
                            // itself, from this shift. The removed row is still a member in the
                            // stop pass, so it is raised only by the branch below.
                            final int stopOrder = Integer.parseInt(priorityInfo.getStopOrder()) + 1;
                            priorityInfo.setStopOrder(String.valueOf(stopOrder));
                        }
                        // 削除対象行の優先度を解除
                        if (priorityInfoId.equals(priorityInfo.getPriorityInfoId())) {
                            // Example with the group at 3 and rows at 4 and 5 after it: the
                            // removed row becomes 4, the other members stay at 3, and the rows at
                            // 4 and 5 become 5 and 6.
                            final int stopOrder = Integer.parseInt(priorityInfo.getStopOrder()) + 1;
                            priorityInfo.setStopOrder(String.valueOf(stopOrder));
                            priorityInfo.setStopOrderInGroup(null);
                            incrementFlag = true;
                        }
                    }
                }
            }

            // -----------------------------------------
            // 起動順序更新
            // 起動順序を昇順にソート
            // -----------------------------------------
            Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {
                // Re-sorts by start order. The removed row still has its startOrderInGroup and
                // group id, so it is met among the members again.
                public int compare(PriorityInfoEntity t1,
                        PriorityInfoEntity t2) {
                    final String t1str = String.format("$1%4s$2%s",
                            t1.getStartOrder(),
                            t1.getStartOrderInGroup());
                    final String t2str = String.format("$1%4s$2%s",
                            t2.getStartOrder(),
                            t2.getStartOrderInGroup());
                    return t1str.compareTo(t2str);
                }
            });

            // 対象グループから該当仮想マシン優先度設定を解除
            incrementFlag = false;
            for (int i = 0; i < updatePriorityInfoList.size(); i++) {
                PriorityInfoEntity priorityInfo = updatePriorityInfoList.get(i);
                if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
                    // 除外優先度「vCSA,未設定」 処理終了
                    if (PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder()) ||
                            PRIORITY_VCSA.equals(priorityInfo.getStartOrder())) {
                        break;
                    } else {
                        // 削除対象以降の優先度 再設定
                        if (incrementFlag && !groupId.equals(priorityInfo.getGroupId())) {
                            final int StartOrder = Integer.parseInt(priorityInfo.getStartOrder()) + 1;
                            priorityInfo.setStartOrder(String.valueOf(StartOrder));
                        }
                        // 削除対象行の優先度を解除
                        if (priorityInfoId.equals(priorityInfo.getPriorityInfoId())) {
                            // Applies the same move to the start order. The group id is cleared
                            // here, after both the stop pass and the shift test above have used
                            // it.
                            final int StartOrder = Integer.parseInt(priorityInfo.getStartOrder()) + 1;
                            priorityInfo.setStartOrder(String.valueOf(StartOrder));
                            // 対象グループ情報を解除
                            priorityInfo.setGroupId(null);
                            priorityInfo.setStartOrderInGroup(null);
                            incrementFlag = true;
                        }
                    }
                }
            }

            // 優先度情報更新
            csvUtilService.updatePriorityInfo(updatePriorityInfoList);

            // 監査ログ更新ログ出力
            eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE,
                    new String[] { EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT_UPDATE }, Locale.getDefault()));

        } else {
            // グループの設定(2台以上)が必要です。
            errorMessage = _messageSource.getMessage(MESSAGE_ERROR,
                    new String[1], Locale.JAPAN);
            // On this path nothing is written to the priority file and no event log line is
            // written.
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);

        }

        // groupId is flashed on both paths, so the redirect reopens the same group.
        redirectAttributes.addFlashAttribute("groupId", groupId);

        systemLogger.debug(methodName, "end");

        return "redirect:/group/details";
    }
}
