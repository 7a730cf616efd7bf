package jp.co.ixdadex.oss.ups.va.form;

/**
 * ノード一覧画面(NodeList)のForm クラス
 */
public class NodeListForm {

}
