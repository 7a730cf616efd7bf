package jp.co.ixdadex.oss.ups.va.form;

import jp.co.ixdadex.oss.ups.va.validation.UserAnnotation;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 初回ログイン画面(FirstLogin)のForm クラス
 * <br/>初期ユーザIDとパスワードの組み合わせは{@link UserAnnotation}で拒否する
 */
@Data
@UserAnnotation
public class FirstLoginForm {
    /** ユーザID */
    @NotBlank
    private String userId;
    /** パスワード */
    @NotBlank
    private String password;
    /** パスワード(確認用) */
    @NotBlank
    private String passwordConfirm;
}
