/*
 * Checked exception that pairs a message with an error message code and optional message
 * parameters; callers read the code and parameters back through getters, and setters can replace
 * them after construction.
 */
package jp.co.ixdadex.oss.ups.va.exception;

public class VirtuAttendantException extends Exception{

    private static final long serialVersionUID = 1L;

    /**
     * エラーメッセージコード
     */
    private String errorMsgCode;

    /**
     * メッセージパラメータ
     */
    private Object[] param;

    /**
     * コンストラクタ
     * @param errorMsg
     * @param errorMsgCode
     */
    public VirtuAttendantException(String errorMsg,String errorMsgCode){
        // With this constructor param stays null until setParam is called.
        super(errorMsg);
        this.errorMsgCode = errorMsgCode;
    }

    public VirtuAttendantException(String errorMsg,String errorMsgCode,Object[] param){
        super(errorMsg);
        this.errorMsgCode = errorMsgCode;
        // The array reference is stored as given, so later changes to the caller's array show
        // through getParam.
        this.param = param;
    }

    public Object[] getParam() {
        return param;
    }

    public void setParam(Object[] param) {
        this.param = param;
    }

    public String getErrorMsgCode() {
        return errorMsgCode;
    }

    public void setErrorMsgCod(String errorMsgCode) {
        this.errorMsgCode = errorMsgCode;
    }

}
