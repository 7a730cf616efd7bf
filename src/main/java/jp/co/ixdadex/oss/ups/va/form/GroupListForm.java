package jp.co.ixdadex.oss.ups.va.form;

/**
 * グループ一覧画面(GroupList)のForm クラス
 */
public class GroupListForm {

}
