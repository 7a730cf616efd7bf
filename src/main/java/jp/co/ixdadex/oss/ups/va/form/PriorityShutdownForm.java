package jp.co.ixdadex.oss.ups.va.form;

import java.util.List;

import lombok.Data;

/**
 * 優先順位停止設定画面(PriorityShutdown)のForm クラス
 */
@Data
public class PriorityShutdownForm {
    /** 仮想マシンリスト */
    private List<BasicSettingPriorityShutdownRow> priorityShutdownList;
    /** スクリプトリスト */
    private List<BasicSettingScriptRow> scriptList;
    /** vCenter停止タイムアウト時間 */
    private String vcsaStopTimeoutPeriod;

}
