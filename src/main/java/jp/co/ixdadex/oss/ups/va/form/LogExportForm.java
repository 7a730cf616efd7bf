/*
 * Holds log export filters, a time period and a status, with only the start pre-filled each time a
 * form is built.
 */
package jp.co.ixdadex.oss.ups.va.form;

import jp.co.ixdadex.oss.ups.va.util.DateUtils;
import lombok.Data;

/**
 * エクスポートログのForm
 */
@Data
public class LogExportForm {

    /**
     * Slashes become hyphens, the space becomes T, and the first 16 characters keep minutes but
     * drop seconds; a shorter string makes substring throw.
     */
    private String logStartDateTime = DateUtils.getSystemDateTimeMinusOneMonth().replace("/", "-").replace(" ",
            "T").substring(0, 16);  // 対象ログ期間_開始日時(初期値は1か月前、"yyyy-MM-ddTHH:mm" 形式)

    private String logEndDateTime;  // 対象ログ期間_終了日時

    private String status;  // 対象ステータス
}
