package jp.co.ixdadex.oss.ups.va.dto;

import java.util.List;

import lombok.Data;

/**
 * 停止・起動順番画面の進捗ガントチャート1行分のデータ
 */
@Data
public class GanttDataDto {
    /** 行の表示名(ホスト名、グループ名、スクリプト名など) */
    private String name;
    /** 行に表示するバーの一覧 */
    private List<Series> series;
}
