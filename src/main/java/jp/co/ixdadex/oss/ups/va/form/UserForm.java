package jp.co.ixdadex.oss.ups.va.form;

import jp.co.ixdadex.oss.ups.va.validation.UserAnnotation;
import javax.validation.constraints.NotBlank;
import lombok.Data;

/**
 * ユーザ画面(User)のForm クラス
 */
@Data
@UserAnnotation
public class UserForm {
    /** ユーザID */
    @NotBlank
    private String userId;
    /** 権限コード */
    private String authorityCode;
    /** 現在のパスワード (編集時) */
    private String oldPassword;
    /** パスワード */
    @NotBlank
    private String password;
    /** パスワード(確認用) */
    private String passwordConfirm;
    /** メールアドレス */
    private String mailAddress;
    /** メール送信フラグ */
    private String sendEmailFlag;
}
