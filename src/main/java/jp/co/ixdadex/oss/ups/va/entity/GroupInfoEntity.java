/*
 * Maps one group row to and from CSV by column position.
 */
package jp.co.ixdadex.oss.ups.va.entity;

import com.opencsv.bean.CsvBindByPosition;

import lombok.Data;

/**
 * グループ情報テーブルEntityクラス.
 */
@Data
public class GroupInfoEntity {

    /**
     * Only groupId is required, so opencsv rejects a row whose first column is empty, while
     * columns 1 to 4 may be blank.
     */
    @CsvBindByPosition(position = 0, required = true)
    private String groupId;

    @CsvBindByPosition(position = 1, required = false)
    private String groupName;

    @CsvBindByPosition(position = 2, required = false)
    private String description;

    @CsvBindByPosition(position = 3, required = false)
    private String createdDatetime;

    @CsvBindByPosition(position = 4, required = false)
    private String updateDatetime;

}
