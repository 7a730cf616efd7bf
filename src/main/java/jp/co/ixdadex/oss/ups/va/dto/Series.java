package jp.co.ixdadex.oss.ups.va.dto;

import lombok.Data;

/**
 * ガントチャートのバー1本分のデータ
 */
@Data
public class Series {
    /** バーの表示名(グループ内の仮想マシン名、未設定可) */
    private String name;
    /** 開始位置(経過時間) */
    private int start;
    /** 終了位置(経過時間) */
    private int end;
    /** バーの色(カラーコード) */
    private String color;
}
