/*
 * Maps each export/import table constant to a fixed table name string, which getTableName returns.
 */
package jp.co.ixdadex.oss.ups.va.enums;

public enum EnumExportImportTables {
    NODEINFO("nodeInfo"),
    PRIORITYINFO("priorityInfo"),
    /**
     * GROPINFO is the constant for the "groupInfo" table.
     */
    GROPINFO("groupInfo"),
    USERINFO("userInfo"),
    SYSTEMINFO("systemInfo"),
    SCRIPTINFO("scriptInfo");

    private final String tableName;

    private EnumExportImportTables(String name) {
        tableName = name;
    }

    public String getTableName() {
        return tableName;
    }

}
