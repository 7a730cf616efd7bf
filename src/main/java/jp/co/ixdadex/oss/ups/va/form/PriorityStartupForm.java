package jp.co.ixdadex.oss.ups.va.form;

import java.util.List;

import lombok.Data;

/**
 * 優先順位起動設定画面(PriorityStartup)のForm クラス
 */
@Data
public class PriorityStartupForm {
    /** 仮想マシンリスト */
    private List<BasicSettingPriorityStartupRow> priorityStartupList;
    /** スクリプトリスト */
    private List<BasicSettingScriptRow> scriptList;
}
