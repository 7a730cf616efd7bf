package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

/**
 * 運転ログ(イベントログ)1行分の情報
 */
@Data
public class EventLogDto {
    /** 日時(yyyy/MM/dd HH:mm:ss、小数部なし) */
    private String date;
    /** 日時(ログに出力されたままの小数部付き、並べ替え用) */
    private String dateWithDecimal;
    /** ステータス(ログレベル) */
    private String info;
    /** 出力元名 */
    private String name;
    /** メッセージ */
    private String message;
}
