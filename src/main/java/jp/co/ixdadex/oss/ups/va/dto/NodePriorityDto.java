/*
 * Pairs a node entity with its priority entity as one tree item; Lombok @Data supplies the
 * accessors, equals, hashCode and toString.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import lombok.Data;

/**
 * 電源投入順番管理画面のツリービューに登録するData用DTO
 */
@Data
public class NodePriorityDto  {

	private NodeInfoEntity nodeInfoEntity;
	private PriorityInfoEntity priorityInfoEntity;

}
