package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

/**
 * 設定インポート時のCSVチェック結果
 */
@Data
public class ImportResultDto {
    /** チェック結果(true:エラーなし) */
    private boolean resultFlag;
    /** エラーのあったテーブル名 */
    private String tableName;
    /** エラーコード */
    private String errorCode;
}
