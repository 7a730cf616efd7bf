/*
 * Serves the group-creation screen. The GET handler lists virtual-machine priority rows that have
 * no group yet and do have a start order, joined with each machine's host name and description.
 * The POST handler turns the rows checked on that screen into a new group. Both handlers read and
 * write CSV-backed data through csvUtilService, which comes from BaseController. The POST path
 * rejects the request on an authority failure or while a start/stop run is active. Otherwise it
 * appends a group row, flags nodes, rewrites stop and start orders so the checked rows share one
 * order, and saves them. Every POST outcome redirects to the GET, passing message or errorMessage
 * as flash attributes.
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
import jp.co.ixdadex.oss.ups.va.form.GroupMakeForm;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * グループ作成画面コントローラークラス
 *
 */
@Controller
public class GroupMakeController extends BaseController {

	/** VM種別コード */
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2";

	/** 順序未設定記号(999) */
	private final String PRIORITY_NOT_SET = "999";

	/** VCSA記載行順序番号(1000) */
	private final String PRIORITY_VCSA = "1000";

	/** 順番設定フラグ（1:設定済） */
	private final String PRIORITYSET_FLAG_CONFIGURED = "1";

	/** グループ内順序（デフォルト値：1） */
	private final String ORDER_IN_GROUP_DEFAULT = "1";

	/** 権限エラー(200001) */
	private final String MESSAGE_AUTHORITY_ERROR = "200001";

	/** 起動・停止判定エラーメッセージ(200003) */
	private final String MESSAGE_RUNNING_ERROR = "200003";

	/** 完了 */
	private final String MESSAGE_COMPLETE = "200602";

	/** 対象がない場合 */
	private final String MESSAGE_VIRTUAL_MACHINE_NONE = "200603";

	/** 設定変更 */
	private final String EVENTLOG_SETTING_UPDATE = "BA203010";

	/** グループ設定 */
	private final String EVENTLOG_PROCESS_NAME = "グループ設定";

	/** 登録 */
	private final String EVENTLOG_PROCESS_CONTENT = "登録";

	public GroupMakeController() {
		super(GroupMakeController.class);
	}

	/**
	 * グループ作成画面表示
	 * /group/makeへGetメソッドでリクエストを受ける。
	 * @param form 画面からの入力情報
	 * @param model 画面の表示情報
	 * @return 遷移先jsp名
	 * @throws Exception
	 */
	@GetMapping("/group/make")
	public String groupMake(GroupMakeForm form,Model model
			,@ModelAttribute(value = "message") String message , @ModelAttribute(value = "errorMessage") String errorMessage)
			throws Exception {

		// メソッド名取得
		final String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		// The method name comes from the anonymous class's enclosing method and serves only as the
		// tag for the start and end debug lines.
		systemLogger.debug(methodName, "start");

		//リスト生成
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		// マシン情報読み込み
		nodeInfoList = csvUtilService.getNodeInfo();

		//リスト生成
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();

		// 優先順位情報読み込み
		priorityInfoList = csvUtilService.getPriorityInfo();

		//リスト生成
		List<PriorityInfoEntity> priorityInfoExtractList = new ArrayList<PriorityInfoEntity>();

		//オブジェクトPriorityInfo 1行単位でfor文処理
		for(PriorityInfoEntity priorityInfo: priorityInfoList) {

			//種別コードが「VM(2)」、グループIDが空白、開始順序列が空白以外の場合
			if(TYPE_CODE_VIRTUAL_MACHINE.equals(priorityInfo.getTypeCode())
					&& StringUtils.isEmpty(priorityInfo.getGroupId())
					&& !StringUtils.isEmpty(priorityInfo.getStartOrder())) {
				// 優先順位情報(抽出用)リストに追加する
				priorityInfoExtractList.add(priorityInfo);
			}

		}

		//対象がない場合フラグ
		boolean noneFlag = false;

		//対象が１つもない場合
		if(priorityInfoExtractList.size() == 0) {
			//フラグをtrueに変更
			noneFlag = true;

			//対象がない場合メッセージを取得
			String noneMessage = _messageSource.getMessage(MESSAGE_VIRTUAL_MACHINE_NONE, new String[1], Locale.JAPAN);

			// 画面に表示するモデルを追加
			model.addAttribute("noneFlag", noneFlag);
			// message and errorMessage are whatever the redirect from registGroup put in flash
			// attributes, so a completion or error from the POST shows up here.
			model.addAttribute("message", message);
			model.addAttribute("errorMessage", errorMessage);
			// This early return still sets the common info and the view name, but it adds no
			// "list" attribute, because there is nothing to show.
			model.addAttribute("noneMessage", noneMessage);

			//共有情報取得
			setModelCommonInfo(model);

			systemLogger.debug(methodName, "end");
			return "group_make";
		}

		//リスト生成
		List<GroupMakeForm> groupMakeFormList = new ArrayList<GroupMakeForm>();

		//抽出したPriorityInfoExtractList 1行単位でfor文処理（NodeInfo分）
		nodelist: for(PriorityInfoEntity priorityInfoExtract: priorityInfoExtractList) {

			//NodeInfo 1行単位でfor文処理
			for(NodeInfoEntity nodeInfo: nodeInfoList) {

				//機器IDが一致しているときオブジェクトに入れる
				if(priorityInfoExtract.getMachineId().equals(nodeInfo.getMachineId())) {
					//オブジェクト生成
					GroupMakeForm groupMakeForm = new GroupMakeForm();

					//優先順位情報IDが一致するもの
					groupMakeForm.setPriorityInfoId(priorityInfoExtract.getPriorityInfoId());

					//ホスト名(機器情報)
					groupMakeForm.setHostName(nodeInfo.getHostName());

					//説明(機器情報)
					groupMakeForm.setDescription(nodeInfo.getDescription());

					//グループ作成画面フォームリストに追加
					groupMakeFormList.add(groupMakeForm);
					//マッチングしたら、次のpriorityInfoExtractへ進む
					continue nodelist;
				}
			}
		}

		//ホスト名で昇順に並び替え//
		Collections.sort(groupMakeFormList, new Comparator<GroupMakeForm>() {

			@Override
			public int compare(GroupMakeForm t1, GroupMakeForm t2) {
				// The comparison uses plain String order, so it is case-sensitive. Priority rows
				// whose machine ID matched no node were never added and do not appear here. Only
				// the first matching node per row is taken, because continue nodelist moves on
				// after one match.
				return t1.getHostName().compareTo(t2.getHostName());
			}
		});

		// 画面に表示するモデルを追加
		model.addAttribute("list", groupMakeFormList);
		model.addAttribute("noneFlag", noneFlag);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		// noneMessage is set to null explicitly so that the view gets the attribute in both
		// branches. noneFlag is false here.
		model.addAttribute("noneMessage", null);

		//共有情報取得
		setModelCommonInfo(model);

		systemLogger.debug(methodName, "end");
		return "group_make";
	}

	/**
	 * グループ登録
	 * /group/make/submitへPostメソッドでリクエストを受ける。
	 * @param form 画面からの入力情報
	 * @param principal ログインユーザー情報
	 * @param redirectAttributes リダイレクト先に情報を渡すためのパラメータ
	 * @return 遷移先jsp名
	 * @throws Exception
	 */
	@PostMapping("/group/make/submit")
	public String registGroup(GroupMakeForm form , Principal principal ,RedirectAttributes redirectAttributes)
			throws Exception {

		// メソッド名取得
		final String methodName = new Object() { }.getClass().getEnclosingMethod().getName();
		// Request handling order is: authority check, running check, group creation, node flag
		// update, stop reorder, start reorder, then save and redirect.
		systemLogger.debug(methodName, "start");

		// メッセージ変数定義
		String message = null;
		String errorMessage = null;

		// ユーザー情報を取得
		 Authentication auth = (Authentication) principal;
		 // The principal is cast to Authentication, and its principal to AccountDto. The login
		 // name is then read from that object.
		 AccountDto userDetails = (AccountDto) auth.getPrincipal();
		 String loginUser = userDetails.getUsername();
		// 権限チェック
		if (LoginUserService.checkAuthorityUser(loginUser) ) {
			// A true result from LoginUserService.checkAuthorityUser rejects the request before
			// any CSV data is read or written.
			errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/group/make";
		}

		if (SharedInfo.isRunning()) {
			// While SharedInfo reports a run in progress, nothing is changed. The current
			// stop/start status text becomes the message argument.
			errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
					new String[] {SharedInfo.getStopStartStatus().getText() } , Locale.JAPAN);
			redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
			systemLogger.debug(methodName, "end");

			return "redirect:/group/make";
		}

		String[] checkPriorityInfoIdList;

		// The form sends the checked IDs as one comma-separated string. An empty or null value
		// means no rows are selected. The group row is still written in that case, but no priority
		// row is changed.
		if (StringUtils.isEmpty(form.getCheckPriorityInfoId())) {
			checkPriorityInfoIdList = new String[0];
		} else {
			checkPriorityInfoIdList = form.getCheckPriorityInfoId().split(",");
		}

		//リスト生成
		List<GroupInfoEntity> groupInfoListGet = new ArrayList<GroupInfoEntity>();

		// グループ情報読み込み
		groupInfoListGet = csvUtilService.getGroupInfo();

		//数字比較変数
		int groupIdNumber = 0;

		// 取得したグループ情報1件ずつの処理
		for(GroupInfoEntity groupInfoGet: groupInfoListGet) {

			//グループIDを数字化
			int listGroupIdNumber = Integer.parseInt(groupInfoGet.getGroupId());

			//グループIDの数字の中で最大の値を変数に格納
			if(listGroupIdNumber > groupIdNumber) {
				// The new group ID is the largest existing numeric ID plus one. For example,
				// existing IDs 1, 3 and 2 give 4. An empty group list gives 1. A non-numeric ID
				// makes parseInt throw, and then nothing is written.
				groupIdNumber = listGroupIdNumber;
			}
		}

		//最大のグループIDに1を加算
		groupIdNumber++;

		//新規グループIDを設定
		String groupId = String.valueOf(groupIdNumber);

		//グループ情報リスト生成
		List<GroupInfoEntity> groupInfoList = new ArrayList<GroupInfoEntity>();

		//グループ情報オブジェクト生成
		GroupInfoEntity groupInfo = new GroupInfoEntity();

		//グループID
		groupInfo.setGroupId(groupId);

		//グループ名
		groupInfo.setGroupName(form.getGroupName());

		//説明
		groupInfo.setDescription(form.getGroupDescription());

		//グループ情報リストに追加
		groupInfoList.add(groupInfo);

		// グループ情報csv書き込み
		csvUtilService.insertGroupInfo(groupInfoList);

		//リスト生成
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();

		// 優先順位情報読み込み
		priorityInfoList = csvUtilService.getPriorityInfo();

		//リスト生成
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();

		//ノード情報読み込み
		nodeInfoList = csvUtilService.getNodeInfo();

		//リスト生成(停止順序または、起動順序が未設定（999）の場合リスト)
		List<PriorityInfoEntity> priorityNotSetList = new ArrayList<PriorityInfoEntity>();

		for (PriorityInfoEntity priorityInfo : priorityInfoList) {

			for (int i = 0; i < checkPriorityInfoIdList.length; i++) {
				if (priorityInfo.getPriorityInfoId().equals(checkPriorityInfoIdList[i])) {
					// Checked rows whose stop or start order is the unset value 999 are collected.
					// Their machines get both order-set flags below.
					if (PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder())
							|| PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder())) {
						priorityNotSetList.add(priorityInfo);
					}
				}
			}
		}
		//停止または、起動順序が未設定（999）があったとき
		if(priorityNotSetList.size() != 0) {
			//ノード情報リスト生成
			List<NodeInfoEntity> updateNodeInfoList = new ArrayList<NodeInfoEntity>();

			for (NodeInfoEntity nodeInfo : nodeInfoList) {

				for (PriorityInfoEntity priorityInfo : priorityNotSetList) {

					if (priorityInfo.getMachineId().equals(nodeInfo.getMachineId())) {
						//停止順番設定フラグを'1',起動順番設定フラグを'1'にする
						nodeInfo.setStopPrioritysetFlag(PRIORITYSET_FLAG_CONFIGURED);
						nodeInfo.setStartPrioritysetFlag(PRIORITYSET_FLAG_CONFIGURED);
						// A node is added once per matching collected row. Only the nodes in this
						// list are passed to updateNodeInfo.
						updateNodeInfoList.add(nodeInfo);
					}
				}
			}
			//ノード情報(csv)を更新
			csvUtilService.updateNodeInfo(updateNodeInfoList);
		}

		//優先順序情報リスト生成
		List<PriorityInfoEntity> updatePriorityInfoList = new ArrayList<PriorityInfoEntity>(priorityInfoList);

		// 停止順序で昇順に並び替え//
		Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {

			@Override
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {

				// Each order is right-padded to width 4 behind the same constant prefix, so string
				// order matches numeric order for values up to four digits. For example, "5"
				// becomes "$1   5" and sorts before "$1  12" (from "12"). Null becomes "$1null".
				// Empty becomes four spaces and sorts first.
				String t1str = String.format("$1%4s", t1.getStopOrder());
				String t2str = String.format("$1%4s", t2.getStopOrder());

				return t1str.compareTo(t2str);

			}
		});

		//停止順序の一番大きい値
		int stopOrderEnd = 0;

		//停止順序の最後の１つを取得
		for(PriorityInfoEntity priorityInfo: updatePriorityInfoList) {
			//文字列がnullかemptyの場合、ループスキップ
			if(StringUtils.isEmpty(priorityInfo.getStopOrder())) {
				// After sorting, the last row that is not skipped holds the largest real stop
				// order. Empty, 999 and 1000 are skipped. For example, orders 1, 2, 3, 999 and
				// 1000 leave stopOrderEnd at 3, and then 4 after the increment.
				continue;
			}

			//順序未設定（999）、VCSA記載行（1000）の場合、ループスキップ
			if(PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder())
					|| PRIORITY_VCSA.equals(priorityInfo.getStopOrder())) {
				// 999 (unset) and 1000 (the VCSA row) are markers rather than positions, so they
				// never set the maximum and are never shifted below.
				continue;
			}

			//停止順序の一番大きい値を取得
			stopOrderEnd = Integer.valueOf(priorityInfo.getStopOrder());
		}

		//停止順序の一番大きい値＋１(グループ停止順序で利用)
		stopOrderEnd++;

		//順序がマージされたかフラグ
		boolean groupFlag = false;

		//グループ停止順序
		int groupStopOrder = 0;

		//グループ停止順序のカウント
		int groupStopOrderCount = 1;

		//選択された優先順位情報行ごとに停止順序の組み換えを実施
		for(PriorityInfoEntity priorityInfo: updatePriorityInfoList) {

			//チェックボックスに表示されている行ごとにfor文
			for(int i = 0 ; i < checkPriorityInfoIdList.length; i++) {

				//チェックされた行
				if(priorityInfo.getPriorityInfoId().equals(checkPriorityInfoIdList[i])){

					//グループ停止順序がデフォルト値0の場合
					if(groupStopOrder == 0) {

						//999の場合
						if(PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder())) {

							//一番大きい値＋１を格納
							groupStopOrder = stopOrderEnd;
						} else {

							//停止順序をグループ停止順序に格納
							groupStopOrder = Integer.parseInt(priorityInfo.getStopOrder());
						}
					} else {
						//２つ目の対象行以降の処理
						groupStopOrderCount++;
					}

					//グループ順序を格納
					priorityInfo.setStopOrder(String.valueOf(groupStopOrder));

					//グループID格納
					priorityInfo.setGroupId(groupId);

					//停止グループ内順序
					priorityInfo.setStopOrderInGroup(ORDER_IN_GROUP_DEFAULT);

					//順序がマージされたかフラグ
					groupFlag = true;

					// Stopping at the first matching ID keeps a row from being counted twice if
					// the same ID was checked twice.
					break;
				}
			}

			//停止順序がnull、emptyではない、順序がマージされていない、（999）でないとき、（1000）ではないとき
			if(!StringUtils.isEmpty(priorityInfo.getStopOrder()) && !groupFlag
					&& !PRIORITY_NOT_SET.equals(priorityInfo.getStopOrder())
					&& !PRIORITY_VCSA.equals(priorityInfo.getStopOrder())) {

				//グループに参加した行の数に応じて停止順序を詰める（グループ停止順序カウント-1を減算）
				int stopOrder = Integer.parseInt(priorityInfo.getStopOrder()) - (groupStopOrderCount-1);
				// Each unchecked row moves down by the number of checked rows already passed,
				// minus one. For example, with orders 1 to 5 and the rows at 2 and 4 checked: row
				// 2 gets group order 2 and row 3 stays 3. Row 4 raises the count to 2 and also
				// gets 2. Row 5 becomes 5 - 1 = 4. The result is 1, 2, 3, 2, 4. The first checked
				// row in sorted order fixes the shared value. If that row was 999, the shared
				// value is the maximum plus one.
				priorityInfo.setStopOrder(String.valueOf(stopOrder));
			}

			//組み込みされたフラグをfalseに変更
			groupFlag = false;
		}

		// 開始順序で昇順に並び替え//
		Collections.sort(updatePriorityInfoList, new Comparator<PriorityInfoEntity>() {

			// The list is re-sorted by start order, using the same padding as the stop sort. The
			// entries are the same objects that the stop pass already updated, including the group
			// ID set there.
			@Override
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {

				String t1str = String.format("$1%4s", t1.getStartOrder());
				String t2str = String.format("$1%4s", t2.getStartOrder());

				return t1str.compareTo(t2str);

			}
		});

		//開始順序の一番大きい値
		int startOrderEnd = 0;

		//開始順序の最後の１つを取得
		for(PriorityInfoEntity priorityInfo: updatePriorityInfoList) {
			//文字列がnullかemptyの場合、ループスキップ
			if(StringUtils.isEmpty(priorityInfo.getStartOrder())) {
				// The same skips as in the stop pass apply. startOrderEnd ends as the largest real
				// start order, plus one after the increment.
				continue;
			}

			//順序未設定（999）、VCSA記載行（1000）の場合、ループスキップ
			if(PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder())
					|| PRIORITY_VCSA.equals(priorityInfo.getStartOrder())) {
				continue;
			}

			//開始順序の一番大きい値を取得
			startOrderEnd = Integer.valueOf(priorityInfo.getStartOrder());
		}

		//開始順序の一番大きい値＋１(グループ開始順序で利用)
		startOrderEnd++;

		//順序がマージされたかフラグ
		groupFlag = false;

		//グループ開始順序
		int groupStartOrder = 0;

		//グループ開始順序のカウント
		int groupStartOrderCount = 1;

		//選択された優先順位情報行ごとに開始順序の組み換えを実施
		for(PriorityInfoEntity priorityInfo: updatePriorityInfoList) {

			//チェックボックスに表示されている行ごとにfor文
			for(int i = 0 ; i < checkPriorityInfoIdList.length; i++) {

				//チェックされた行
				if(priorityInfo.getPriorityInfoId().equals(checkPriorityInfoIdList[i])){

					//グループ開始順序がデフォルト値0の場合
					if(groupStartOrder == 0) {

						//999の場合
						if(PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder())) {

							//一番大きい値＋１を格納
							groupStartOrder = startOrderEnd;
						} else {

							//開始順序をグループ開始順序に格納
							groupStartOrder = Integer.parseInt(priorityInfo.getStartOrder());
						}
					} else {
						//２つ目の対象行以降の処理
						groupStartOrderCount++;
					}

					//グループ順序を格納
					priorityInfo.setStartOrder(String.valueOf(groupStartOrder));

					//開始グループ内順序
					priorityInfo.setStartOrderInGroup(ORDER_IN_GROUP_DEFAULT);

					//順序がマージされたかフラグ
					groupFlag = true;

					// groupFlag and the running count are reset before this pass. Only the
					// counters are separate from the stop pass.
					break;
				}
			}

			//開始順序がnull、emptyではない、順序がマージされていない、（999）でないとき、（1000）ではないとき
			if(!StringUtils.isEmpty(priorityInfo.getStartOrder()) && !groupFlag
					&& !PRIORITY_NOT_SET.equals(priorityInfo.getStartOrder())
					&& !PRIORITY_VCSA.equals(priorityInfo.getStartOrder())) {

				//グループに参加した行の数に応じて開始順序を詰める（グループ開始順序カウント-1を減算）
				int startOrder = Integer.parseInt(priorityInfo.getStartOrder()) - (groupStartOrderCount-1);
				// Start orders close up in the same way as stop orders. For example, orders 1 to 4
				// with the rows at 1 and 3 checked become 1, 2, 1, 3.
				priorityInfo.setStartOrder(String.valueOf(startOrder));
			}

			//組み込みされたフラグをfalseに変更
			groupFlag = false;
		}

		// 優先順位情報更新
		csvUtilService.updatePriorityInfo(updatePriorityInfoList);

		// イベントログ出力
		eventLogger.info(_messageSource.getMessage(EVENTLOG_SETTING_UPDATE,
				new String[] { EVENTLOG_PROCESS_NAME, EVENTLOG_PROCESS_CONTENT }, Locale.getDefault()));

		// 完了メッセージ取得
		message = _messageSource.getMessage(MESSAGE_COMPLETE, new String[1], Locale.JAPAN);

		// リダイレクト先に渡すパラメータセット
		redirectAttributes.addFlashAttribute("message", message);

		// The completion message is sent only after both reorders and updatePriorityInfo have run,
		// and it is shown through the GET handler after the redirect.
		systemLogger.debug(methodName, "end");
		return "redirect:/group/make";
	}

}
