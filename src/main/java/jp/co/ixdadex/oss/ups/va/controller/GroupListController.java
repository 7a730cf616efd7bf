/*
 * Lists groups read through the CSV service, oldest first by creation time, and forwards a chosen
 * group ID to the details screen. Messages arriving as flash attributes from earlier redirects are
 * passed through to the group_list view. When no groups exist, a fixed notice is shown instead of
 * a sorted list.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.form.GroupListForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * <p>
 * グループリスト
 * </p>
 *
 */
@Controller
public class GroupListController extends BaseController {

	private final String MESSAGE_GROUP_NONE_ERROR = "200701";

	public GroupListController() {
		super(GroupListController.class);
	}

	/**
	 * グループリスト画面初期表示.
	 *
	 * @param form         グループリストのフォーム
	 * @param model        モデル
	 * @param message      メッセージ
	 * @param errorMessage エラーメッセージ
	 * @return グループリスト画面
	 */
	@GetMapping("/group/list")
	public String groupList(GroupListForm form, Model model, @ModelAttribute("message") String message,
			@ModelAttribute("errorMessage") String errorMessage) throws Exception {
		// An anonymous class's enclosing method yields this method's name for the debug log
		// without hard-coding it.
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// グループリストを取得
		List<GroupInfoEntity> groupInfoList = new ArrayList<>();
		groupInfoList = csvUtilService.getGroupInfo();

		// グループが無い場合はメッセージを表示
		if (groupInfoList.size() == 0) {
			// new String[1] supplies a single null argument to the message pattern.
			String noneMessage = _messageSource.getMessage(MESSAGE_GROUP_NONE_ERROR, new String[1], Locale.JAPAN);
			model.addAttribute("list", groupInfoList);
			// Only message is carried over on this path; errorMessage is not added to the model
			// when the list is empty.
			model.addAttribute("message", message);
			model.addAttribute("noneMessage", noneMessage);
			setModelCommonInfo(model);

			// End Log
			systemLogger.debug(methodName, "end");

			return "group_list";
		}

		// Sorting a copy leaves the list returned by the CSV service untouched, and ascending
		// compareTo puts the earliest createdDatetime first.
		List<GroupInfoEntity> groupInfoListSort = new ArrayList<>(groupInfoList);
		Collections.sort(groupInfoListSort, new Comparator<GroupInfoEntity>() {
			@Override
			public int compare(GroupInfoEntity t1, GroupInfoEntity t2) {
				return t1.getCreatedDatetime().compareTo(t2.getCreatedDatetime());
			}
		});

		// グループリストの画面表示
		model.addAttribute("list", groupInfoListSort);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		// Set to null so the model holds this key on both paths, as it does when the list is
		// empty.
		model.addAttribute("noneMessage", null);

		setModelCommonInfo(model);

		// End Log
		systemLogger.debug(methodName, "end");

		return "group_list";
	}

	/**
	 * グループリスト-リンク遷移
	 */
	@PostMapping("/group/list/link")
	public String deleteUser(@RequestParam("selectGroupId") String groupId, GroupListForm form,
			RedirectAttributes redirectAttributes) throws Exception {
		String methodName = new Object() {
		}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName, "start");

		// 次画面で使用する変数を追加
		redirectAttributes.addFlashAttribute("groupId", groupId);

		// End Log
		systemLogger.debug(methodName, "end");

		// The group ID stored as a flash attribute above is available to the details screen for
		// this one redirect only.
		return "redirect:/group/details";
	}
}
