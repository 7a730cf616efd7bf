/*
 * Holds the timeout, retry count and node list that one bulk connection test needs; the values are
 * fixed at construction and exposed through getters only, with no setters.
 */
package jp.co.ixdadex.oss.ups.va.dto;

import java.util.List;

import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;

/**
 * nw_card接続一括テストに必要な情報を格納するDto
 */
public class NwCardConnectionInfoDto {

    private int timeoutMillisec;
    private int retryCnt;
    private List<NodeInfoEntity> nodeList;

    public NwCardConnectionInfoDto(final int timeoutMillisec, final int retryCnt, final List<NodeInfoEntity> nodeList){
        this.timeoutMillisec = timeoutMillisec;
        this.retryCnt = retryCnt;
        // The list is kept as passed, not copied, so later changes the caller makes to it show
        // through getNodeList.
        this.nodeList = nodeList;
    }

    public int getTimeoutMillisec() {
        return timeoutMillisec;
    }

    public int getRetryCnt() {
        return retryCnt;
    }

    public List<NodeInfoEntity> getNodeList() {
        return nodeList;
    }

}
