package jp.co.ixdadex.oss.ups.va.dto;

import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import lombok.Data;

/**
 * 機器情報と画面のリンク先URL
 */
@Data
public class NodeInfoWithUrlDto {
    /** 機器情報 */
    private NodeInfoEntity nodeInfoEntity;
    /** 機器監視画面URL */
    private String url;
}
