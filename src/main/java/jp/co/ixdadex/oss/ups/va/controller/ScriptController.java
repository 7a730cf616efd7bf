/*
 * Serves the script management screen: it lists user scripts, creates, edits and deletes them,
 * returns one script's settings as JSON for an edit dialog, and runs a list of commands over SSH.
 * Each script lives in two places: a row in the management CSV reached through csvUtilService, and
 * a text file holding its commands under the directory prefix read from the systemconfig bundle.
 * getScriptPath maps an ID to that file, and findCommand reads it back. The insert, edit and
 * delete handlers first refuse users for whom LoginUserService.checkAuthorityUser returns true,
 * and edit and delete also refuse while SharedInfo reports a running operation. Each of these
 * three handlers ends by redirecting to /script with a flash message.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.SshResultDto;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.form.ScriptForm;
import jp.co.ixdadex.oss.ups.va.service.CipherService;
import jp.co.ixdadex.oss.ups.va.service.LoginUserService;
import jp.co.ixdadex.oss.ups.va.service.NodeRefreshService;
import jp.co.ixdadex.oss.ups.va.service.SshService;
import jp.co.ixdadex.oss.ups.va.util.VirtuAttendantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * ScriptController.
 */
@Controller
public class ScriptController extends BaseController {

	//  ユーザスクリプトID
	private static String USER_SCRIPT_ID_HEAD = "U";

	/**
	 * Charset used when writing command files. findCommand reads them back through
	 * Files.newBufferedReader, whose default is also UTF-8, so the text round-trips unchanged.
	 */
	public static final String CHARSET_UTF8 = "UTF-8";
	
    /** UserShell配置先. */
    private final String USERSHELL_PATH = "usershell.path";
    /** 認証エラーメッセージ */
    private final String MESSAGE_AUTHORITY_ERROR = "200001";
    /** ノード設定更新中エラーメッセージ */
    private final String MESSAGE_RUNNING_ERROR = "200003";
    /** スクリプト実行完了メッセージ **/
    private final String MESSAGE_SCRIPT_NORMAL = "201101";
    /** スクリプト編集完了メッセージ **/
    private final String MESSAGE_SCRIPT_EDIT_NORMAL = "201102";
    /** スクリプト削除完了メッセージ **/
    private final String MESSAGE_SCRIPT_DELETE_NORMAL = "201103";
    /** スクリプト実行イベントログ **/
    private final String EVENTLOG_PROCESS_SCRIPT_START = "BA203014";
    /**
     * Event-log key written after each run, with the script name and the outcome message as its
     * two arguments. Its pair above is logged with the script name alone, before the SSH call.
     */
    private final String EVENTLOG_PROCESS_SCRIPT_END = "BA203015";
    /** スクリプト操作異常終了 **/
    private final String MESSAGE_SCRIPT_ABNORMAL = "201104";
    /** コマンドエラー **/
    private final String MESSAGE_COMMAND_ABNORMAL = "201105";
    /** 接続エラー **/
    private final String MESSAGE_CONECT_ERROR = "201106";
    /** コマンド実行完了 **/
    private final String MESSAGE_COMMAND_NORMAL = "201107";
    /** タイムアウト **/
    private final String MESSAGE_COMMAND_TIMEOUT = "201108";

    /** ssh接続サービス */
    @Autowired
    private SshService sshService;
    /**
     * Loaded when the controller instance is created, so a missing systemconfig bundle fails
     * construction with MissingResourceException. The usershell.path entry is looked up from it on
     * every file access rather than cached.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig");

    @Autowired
    NodeRefreshService nodeRefreshService;

	/**
	 * systemLogger, eventLogger, csvUtilService and _messageSource, used throughout, are inherited
	 * from BaseController, which receives this class here.
	 */
	public ScriptController() {
		super(ScriptController.class);
	}
	
	/**
	 * Lists only scripts whose ID starts with U, sorted in plain string order, so U10 comes before
	 * U2. message and errorMessage arrive as flash attributes set by the redirecting handlers
	 * below and are put back on the model for the view.
	 */
	@GetMapping("/script")
	public String script(@ModelAttribute("message") String message, @ModelAttribute("errorMessage") String errorMessage, ScriptForm form, Model model) throws Exception {
		// The anonymous class's enclosing method yields the current method's name for the start
		// and end debug lines.
		final String METHOD_NAME = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(METHOD_NAME, "start");

		List<ScriptInfoEntity> scriptInfo = new ArrayList<>();
		List<ScriptInfoEntity> scriptInfoContainU = new ArrayList<>();
	    scriptInfo = csvUtilService.getScriptInfo();

	    // 画面表示用にUで始まるスクリプト限定
	    for(int i = 0; i < scriptInfo.size(); i++) {
	    	String scriptId = scriptInfo.get(i).getScriptId();
	    	if (scriptId.substring(0,1).equals(USER_SCRIPT_ID_HEAD)) {
	    		scriptInfoContainU.add(scriptInfo.get(i));
	    	}
	    }

	    scriptInfoContainU.sort(Comparator.comparing(ScriptInfoEntity::getScriptId));
		model.addAttribute("scriptInfo", scriptInfoContainU);
		model.addAttribute("message", message);
		model.addAttribute("errorMessage", errorMessage);
		
		setModelCommonInfo(model);
		

		systemLogger.debug(METHOD_NAME, "end");
		return "script";
	}

	/**
	 *  新規スクリプト作成
	 *  なお、ユーザ情報はCipherService.encryptで暗号化しつつ管理CSVに登録する
	 * @param form
	 * @param principal
	 * @param redirectAttributes
	 * @return
	 * @throws Exception 
	 */
    @PostMapping("/script/insert")
    public String updateScript(ScriptForm form, Principal principal, RedirectAttributes redirectAttributes) throws Exception {
        final String METHOD_NAME = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(METHOD_NAME, "start");

        String scriptId = null;
        String message = null;
        String errorMessage = null;

        // The principal is cast to Authentication and its principal to AccountDto, so the request
        // must come from a login that stores an AccountDto. A true result from checkAuthorityUser
        // ends the request with the authority error before anything is written.
        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
            return "redirect:/script";
        }

        // The new ID is derived from all current CSV rows before anything is written, and the same
        // value names the command file below.
        scriptId = csvUtilService.incrementScriptId(csvUtilService.getScriptInfo());

        // USERSHELL_PATHへファイル作成
        PrintWriter printWriter = null;
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            String shellPath = resourceBundle.getString(USERSHELL_PATH);
            // The path is the configured prefix concatenated directly with the ID and .txt, so a
            // directory prefix must end with a separator. For a prefix /opt/shell/ and ID U003,
            // the file is /opt/shell/U003.txt.
            String scriptPath = shellPath + scriptId + ".txt";
            fileOutputStream = new FileOutputStream(scriptPath);
            // The command text is written verbatim with print, so no trailing newline is added.
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, CHARSET_UTF8);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            printWriter = new PrintWriter(bufferedWriter);
            String command = form.getCommand();
            printWriter.print(command);

            // Closing the PrintWriter flushes the buffered chain down to the file stream; until
            // then the text may still sit in the BufferedWriter.
            printWriter.close();
        } catch (Exception e) {
            // Any failure opening or writing the file, including a missing usershell.path key,
            // returns here before the CSV row is added.
            systemLogger.trace(e.getMessage());
            errorMessage = _messageSource.getMessage(MESSAGE_SCRIPT_ABNORMAL, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
            return "redirect:/script";
        }

// CSV保存実行
        List<ScriptInfoEntity> scriptInfo = new ArrayList<ScriptInfoEntity>();
        // insertする値を引数で渡す
        ScriptInfoEntity scriptInfoEntity = new ScriptInfoEntity();
        scriptInfoEntity.setScriptName(form.getScriptName());
        scriptInfoEntity.setDescription(form.getDescription());
        scriptInfoEntity.setHostName(form.getHostName());
        scriptInfoEntity.setPort(form.getPort());
        // Credentials are stored only in encrypted form; setUpdateModal decrypts them again for
        // users who pass the authority check.
        scriptInfoEntity.setUserId(CipherService.encrypt(form.getUserId()));
        scriptInfoEntity.setPassword(CipherService.encrypt(form.getPassword()));
        scriptInfoEntity.setTimeoutPeriod(form.getTimeoutPeriod());
        scriptInfo.add(scriptInfoEntity);

        // スクリプト情報を登録
        csvUtilService.insertScriptInfo(scriptInfo);
        message = _messageSource.getMessage(MESSAGE_SCRIPT_NORMAL, new String[1], Locale.JAPAN);
        redirectAttributes.addFlashAttribute("message", message);
        systemLogger.debug(METHOD_NAME, "end");
        return "redirect:/script";
    }

	/**
	 * 編集ボタン押下時に呼ばれる
	 * scriptIdからコマンド情報(shellファイル)とその他設定値をScriptFormに設定し、JSONでreturn
	 * @param scriptId
	 * @return
	 * @throws Exception 
	 */
	@GetMapping("/script/setvalue")
	@ResponseBody
	public String setUpdateModal(@RequestParam("scriptId")String scriptId) throws Exception {
		final String METHOD_NAME = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(METHOD_NAME, "start");
		String command = "";
		String json = null;

		// Unlike the POST handlers, this one does not refuse users for whom the check is true. It
		// only withholds decrypted credentials from them, leaving userId and password unset in the
		// JSON.
		boolean noAuthority = LoginUserService.checkAuthorityUser(VirtuAttendantUtils.getLoginUserId());

		List<ScriptInfoEntity> scriptInfo = new ArrayList<ScriptInfoEntity>();
		scriptInfo = csvUtilService.getScriptInfo();
		ScriptForm form = new ScriptForm();

    	// 編集ボタン押下時にアップデートしたいscriptIdの行を探して取得(条件：scriptId)
		for(ScriptInfoEntity scriptInfoEntity : scriptInfo) {
			// If no row matches, the form carries only the command. If several rows matched, the
			// last one's values would win, since each match overwrites the form.
			if (scriptInfoEntity.getScriptId().equals(scriptId)) {
				form.setScriptName(scriptInfoEntity.getScriptName());
				form.setDescription(scriptInfoEntity.getDescription());
				form.setHostName(scriptInfoEntity.getHostName());
				form.setPort(scriptInfoEntity.getPort());
				if (!noAuthority) {
					form.setUserId(CipherService.decrypt(scriptInfoEntity.getUserId()));
					form.setPassword(CipherService.decrypt(scriptInfoEntity.getPassword()));
				}
				form.setTimeoutPeriod(scriptInfoEntity.getTimeoutPeriod());
			}
		}

		// IOException from findCommand or getScriptPath is not caught here and leaves the method.
		// Only a Jackson serialisation failure is caught, and in that case json stays null and the
		// method returns null.
		try {
			// shellファイルからコマンドを取得
			command = findCommand(scriptId);
			form.setCommand(command);
			ObjectMapper mapper = new ObjectMapper();
			json = mapper.writeValueAsString(form);
		}catch (JsonProcessingException e) {
			systemLogger.trace(e.getMessage());
		}
		systemLogger.debug(METHOD_NAME, "end");
		return json;
	}

	/**
	 * 編集後の入力内容を含めscriptを更新
	 * なお、ユーザ情報はCipherService.encryptで暗号化しつつ管理CSVに登録する
	 * @param scriptId
	 * @param form
	 * @param model
	 * @param principal
	 * @param redirectAttributes
	 * @return
	 * @throws Exception 
	 */
    @PostMapping("/script/edit")
    public String editScript(@RequestParam("updateScriptId") String scriptId, ScriptForm form, Model model,
            Principal principal, RedirectAttributes redirectAttributes) throws Exception {
        final String METHOD_NAME = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(METHOD_NAME, "start");

        String message = null;
        String errorMessage = null;

        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
            return "redirect:/script";
        }

    	/**  処理中は他処理禁止 */
        if(SharedInfo.isRunning()) {
            // The text of the running operation from SharedInfo becomes the message argument, so
            // the user sees which operation blocks the change.
            errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
					new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
            return "redirect:/script";
        }

        List<ScriptInfoEntity> scriptInfo = new ArrayList<>();
        List<ScriptInfoEntity> newScriptInfo = new ArrayList<>();
        scriptInfo = csvUtilService.getScriptInfo();

    	// 管理csvから編集ボタンを押したscriptIdを検索し、配置配下の値を更新
		for (ScriptInfoEntity scriptInfoEntity : scriptInfo) {
			// Only rows whose ID equals the request's updateScriptId are collected. Every editable
			// field is replaced by the form's value and the credentials are re-encrypted;
			// newScriptInfo is the list that updateScriptInfo receives.
			if (scriptInfoEntity.getScriptId().equals(scriptId)) {
	        	scriptInfoEntity.setScriptId(scriptId);
				scriptInfoEntity.setScriptName(form.getScriptName());
				scriptInfoEntity.setDescription(form.getDescription());
				scriptInfoEntity.setHostName(form.getHostName());
				scriptInfoEntity.setPort(form.getPort());
				scriptInfoEntity.setUserId(CipherService.encrypt(form.getUserId()));
				scriptInfoEntity.setPassword(CipherService.encrypt(form.getPassword()));
				scriptInfoEntity.setTimeoutPeriod(form.getTimeoutPeriod());
				newScriptInfo.add(scriptInfoEntity);
			}
		}

        // スクリプト情報を更新
        csvUtilService.updateScriptInfo(newScriptInfo);

        // USERSHELL_PATHへ既存ファイルを上書き更新
        PrintWriter printWriter = null;
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            // getScriptPath rejects an ID that resolves outside the shell directory, and its
            // IOException is caught below and reported as the abnormal-operation message. This
            // write runs after the CSV has already been updated.
            String scriptPath = getScriptPath(scriptId).toString();
            // FileOutputStream truncates an existing file, so the old command text is replaced
            // entirely; a missing file is created.
            fileOutputStream = new FileOutputStream(scriptPath);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, CHARSET_UTF8);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            printWriter = new PrintWriter(bufferedWriter);
            String command = form.getCommand();
            printWriter.print(command);

            printWriter.close();
        } catch (Exception e) {
        	systemLogger.trace(e.getMessage());
            errorMessage = _messageSource.getMessage(MESSAGE_SCRIPT_ABNORMAL, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
        	return "redirect:/script";
        }

        message = _messageSource.getMessage(MESSAGE_SCRIPT_EDIT_NORMAL, new String[1], Locale.JAPAN);
        redirectAttributes.addFlashAttribute("message", message);
        systemLogger.debug(METHOD_NAME, "end");
        return "redirect:/script";
	}

	/**
	 * 削除ボタン押下時に呼ばれる。
	 * scriptIdに一致する管理CSVの配置配下、USERSHELL_PATH配下、および関連付けされているpriorityIdをクリア。
	 * @param scriptId
	 * @param model
	 * @param principal
	 * @param redirectAttributes
	 * @return リダイレクト先エンドポイント(GET)
	 * @throws Exception 
	 */
    @PostMapping("/script/delete")
    public String deleteScript(@RequestParam("deleteScriptId") String scriptId, Model model, Principal principal,
            RedirectAttributes redirectAttributes) throws Exception {
        final String METHOD_NAME = new Object() {
        }.getClass().getEnclosingMethod().getName();
        systemLogger.debug(METHOD_NAME, "start");

        String message = null;
        String errorMessage = null;
        // 削除するPriorityIdを格納する
        List<String> priorityIdList = new ArrayList<>();

        Authentication auth = (Authentication) principal;
        AccountDto userDetails = (AccountDto) auth.getPrincipal();
        String loginUser = userDetails.getUsername();
        if (LoginUserService.checkAuthorityUser(loginUser)) {
            errorMessage = _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
            return "redirect:/script";
        }

    	/**  処理中は他処理禁止 */
        if(SharedInfo.isRunning()) {
        	errorMessage = _messageSource.getMessage(MESSAGE_RUNNING_ERROR,
					new String[] { SharedInfo.getStopStartStatus().getText() }, Locale.JAPAN);
            redirectAttributes.addFlashAttribute("errorMessage", errorMessage);
            systemLogger.debug(METHOD_NAME, "end");
            return "redirect:/script";
        }

		// deleteScriptInfo takes a list, so this one ID is wrapped in a single-element list.
		List<String> scriptIdList = new ArrayList<>();
		scriptIdList.add(scriptId);
        csvUtilService.deleteScriptInfo(scriptIdList);

        // getScriptPath runs after the CSV row is removed, and an ID that resolves outside the
        // shell directory throws IOException out of the method from here. File.delete reports a
        // missing file by returning false, not by throwing.
        File file = getScriptPath(scriptId).toFile();
        file.delete();

		// Priority entries that reference this script are removed too; deletePriorityInfo is
		// skipped when none do.
		priorityIdList = getPriorityIdList(scriptId);
        if(CollectionUtils.isEmpty(priorityIdList) == false) {
            csvUtilService.deletePriorityInfo(priorityIdList);
		}

        message = _messageSource.getMessage(MESSAGE_SCRIPT_DELETE_NORMAL, new String[1], Locale.JAPAN);
        redirectAttributes.addFlashAttribute("message", message);
        systemLogger.debug(METHOD_NAME, "end");
        return "redirect:/script";
	}

	/**
	 * Scans all priority entries and collects the IDs of those whose scriptId equals the argument.
	 * Because equals is called on the argument, an entry with a null scriptId is simply skipped.
	 * For entries (P1,U001), (P2,U002) and (P3,U001) and the argument U001, it returns [P1, P3].
	 */
	public List<String> getPriorityIdList(String scriptId) throws Exception {
		List<String> priorityIdList = new ArrayList<>();
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		priorityInfoList = csvUtilService.getPriorityInfo();

		for(PriorityInfoEntity priorityInfoEntity : priorityInfoList) {
			if (scriptId.equals(priorityInfoEntity.getScriptId())) {
				priorityIdList.add(priorityInfoEntity.getPriorityInfoId());
			}
		}

		return priorityIdList;
	}

	/**
	 * スクリプト実行時に呼ばれる
	 * 改行区切りのコマンドをsshで実行し、結果メッセージと実行結果を返す
	 *
	 * @param model
	 * @param scriptName
	 * @param command
	 * @param hostName
	 * @param sshport
	 * @param userId
	 * @param password
	 * @param timeoutPeriod
	 * @return
	 */
	@PostMapping("/script/execute")
	@ResponseBody
	public String execute(Model model,
			@RequestParam(name = "scriptName") String scriptName,
			@RequestParam(name = "command") String command,
			@RequestParam(name = "hostName") String hostName,
			@RequestParam(name = "sshport") String sshport,
			@RequestParam(name = "userId") String userId,
			@RequestParam(name = "password") String password,
			@RequestParam(name = "timeoutPeriod") String timeoutPeriod
			) throws Exception {
		final String METHOD_NAME = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(METHOD_NAME, "start");

		// A general user may not run commands, as they may not add, edit or delete scripts.
		if (LoginUserService.checkAuthorityUser(VirtuAttendantUtils.getLoginUserId())) {
			systemLogger.debug(METHOD_NAME, "end");
			// The authority error text itself becomes the response body, returned before anything
			// is logged or sent over SSH.
			return _messageSource.getMessage(MESSAGE_AUTHORITY_ERROR, new String[1], Locale.JAPAN);
		}

	    // There is one command per line. String.split drops trailing empty strings, so a final
	    // newline adds no empty command, while a \r from CRLF input stays at the end of each
	    // command.
	    String[] commandArr = command.split("\n");
// 分単位の入力値を秒に変換するための処理
		String timeoutSeconds = String.valueOf(Integer.parseInt(timeoutPeriod) * 60);

		// timeoutSeconds is the minute value times 60, so 5 becomes "300". A non-numeric
		// timeoutPeriod has already thrown NumberFormatException by this point, before any event
		// log is written.
		String result = "";
		int returnCode = 0;
		SshResultDto sshResultDto = new SshResultDto();

		// 処理開始ログ出力
		eventLogger.info(_messageSource.getMessage(EVENTLOG_PROCESS_SCRIPT_START, new String[] { scriptName }, Locale.getDefault()));

		// Host, port, credentials and commands come straight from the request parameters, not from
		// the stored CSV row, and the credentials are used exactly as sent.
		try {
			// sshConnectのtimeout指定を設定
			sshResultDto = sshService.execute(hostName, sshport, userId, password, timeoutSeconds, commandArr);
			result = sshResultDto.getExeResult();
			returnCode = sshResultDto.getReturnCode();
		} catch (VirtuAttendantException e) {
			systemLogger.trace(e.getMessage());
			// Error code SS001001 selects the connection-error message; every other
			// VirtuAttendantException maps to the abnormal-operation message. The chosen message
			// is both logged and returned as the body.
			if(e.getErrorMsgCode().equals("SS001001")) {
				result = _messageSource.getMessage(MESSAGE_CONECT_ERROR, new String[1], Locale.JAPAN);
			}else {
				result = _messageSource.getMessage(MESSAGE_SCRIPT_ABNORMAL, new String[1], Locale.JAPAN);
			}
			model.addAttribute("messageInChangeModal", result);

			// 処理終了ログ出力
			eventLogger.info(_messageSource.getMessage(EVENTLOG_PROCESS_SCRIPT_END, new String[] { scriptName, result }, Locale.getDefault()));
			systemLogger.debug(METHOD_NAME, "end");
			return result;
		}

// 最後の余分な改行を切り落とす
		Pattern pattern = Pattern.compile("\n$");
		// The pattern removes the trailing newline of the SSH output, so "total 0\n" becomes
		// "total 0".
		Matcher matcher = pattern.matcher(result);
		result = matcher.replaceAll("");

// 処理完了時のreturnCode分岐
		if(returnCode == 124) {
			// returnCode:124は timeout の終了ステータス
			result = _messageSource.getMessage(MESSAGE_COMMAND_TIMEOUT, new String[1], Locale.JAPAN) + "\n$" + result;
			// 処理終了ログ出力
			eventLogger.info(_messageSource.getMessage(EVENTLOG_PROCESS_SCRIPT_END, new String[] { scriptName, _messageSource.getMessage(MESSAGE_COMMAND_TIMEOUT, new String[1], Locale.JAPAN) }, Locale.getDefault()));
		}else if(returnCode != 0) {
			// Any nonzero code other than 124 counts as a command error. The body joins the status
			// message, a line break, a literal $ and the trimmed output, so the second line reads
			// "$total 0".
			result = _messageSource.getMessage(MESSAGE_COMMAND_ABNORMAL, new String[1], Locale.JAPAN) + "\n$" + result;
			// 処理終了ログ出力
			eventLogger.info(_messageSource.getMessage(EVENTLOG_PROCESS_SCRIPT_END, new String[] { scriptName, _messageSource.getMessage(MESSAGE_COMMAND_ABNORMAL, new String[1], Locale.JAPAN) }, Locale.getDefault()));
		}else {
			// Code 0 gives the completion message in the same layout. In every branch the end log
			// records only the status message, never the command output.
			result = _messageSource.getMessage(MESSAGE_COMMAND_NORMAL, new String[1], Locale.JAPAN) + "\n$" + result;
			// 処理終了ログ出力
			eventLogger.info(_messageSource.getMessage(EVENTLOG_PROCESS_SCRIPT_END, new String[] { scriptName, _messageSource.getMessage(MESSAGE_COMMAND_NORMAL, new String[1], Locale.JAPAN) }, Locale.getDefault()));
		}

		systemLogger.debug(METHOD_NAME, "end");
		return result;
	}

	/**
	 * UserShellPathからcommandを1行ごとに取得し、改行区切りで返す
	 * @param scriptId
	 * @return コマンド
	 * @throws IOException 
	 */
	private String findCommand(String scriptId) throws IOException {
		final String METHOD_NAME = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(METHOD_NAME, "start");

		// 編集ボタンを押したスクリプトのコマンドをUSERSHELL_PATHから取得
		List<String> commandList = new ArrayList<>();
		// The path check runs first, so an ID outside the directory throws IOException even when
		// no file exists. A missing file yields an empty string.
		Path path = getScriptPath(scriptId);

		// ファイルが無い場合は読み込まない
		if (Files.exists(path)) {
			// readLine strips \n, \r\n or \r terminators, and the lines are rejoined with \n. A
			// file holding "ls\r\npwd\n" therefore yields "ls\npwd".
			try (BufferedReader br = Files.newBufferedReader(path)) {
				String line;
				while ((line = br.readLine()) != null) {
					commandList.add(line);
				}
			}
		}

		// 入力済みコマンドを改行区切りで表示
		String result = "";
		String separator = "\n";
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < commandList.size(); i++) {
			stringBuffer.append(commandList.get(i)).append(separator);
		}
		// The last separator is dropped, so a command saved without a trailing newline, as insert
		// and edit write it, reads back unchanged.
		if (stringBuffer.length() > 0) {
			stringBuffer.setLength(stringBuffer.length() - 1);
		}
		result = stringBuffer.toString();
		systemLogger.debug(METHOD_NAME, "end");
        return result;
	}

	/**
	 * scriptIdに対応するUSERSHELL_PATH配下のファイルパスを返す
	 * @param scriptId
	 * @return ファイルパス
	 * @throws IOException USERSHELL_PATH配下を指さない場合
	 */
	private Path getScriptPath(String scriptId) throws IOException {
		String shellPath = resourceBundle.getString(USERSHELL_PATH);
		// The base directory is the parent of the prefix with .txt appended, which is the
		// directory the prefix points into. Both /opt/shell/ and /opt/shell/U_ give /opt/shell.
		Path base = Paths.get(shellPath + ".txt").toAbsolutePath().normalize().getParent();
		Path path = Paths.get(shellPath + scriptId + ".txt").toAbsolutePath().normalize();
		// After normalize, an ID such as ../x or a/b puts the file in another directory, so its
		// parent differs from the base and IOException is raised. U003 gives /opt/shell/U003.txt,
		// whose parent matches. A null base is rejected the same way.
		if (base == null || !base.equals(path.getParent())) {
			throw new IOException("invalid script id: " + scriptId);
		}
		return path;
	}
}
