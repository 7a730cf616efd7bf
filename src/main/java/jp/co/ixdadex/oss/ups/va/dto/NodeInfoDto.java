/*
 * Pairs the HTTP status string from a management REST call with the device list parsed from that
 * call.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.List;

import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 管理ソフトのREST APIから取得した機器情報とHTTPステータス
 */
@NoArgsConstructor
@Data
public class NodeInfoDto {
    /** HTTPステータス(通信エラー時は"600") */
    private String httpStatus;
    /** 機器情報リスト */
    private List<NodeInfoEntity> nodeInfoEntityList;

    /**
     * HTTPステータスのみ設定して生成する.
     * @param httpStatus HTTPステータス
     */
    public NodeInfoDto(String httpStatus) {
        // The device list stays null when the object is built this way.
        this.httpStatus = httpStatus;
    }
}
