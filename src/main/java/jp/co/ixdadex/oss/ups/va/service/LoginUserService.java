/*
 * Provides Spring Security with login users whose credentials come from csvUtilService. Each user
 * is looked up by the user name encrypted through CipherService, and the decrypted password is
 * returned in an AccountDto. The class also classifies users as general or administrator by their
 * stored authority code.
 */
package jp.co.ixdadex.oss.ups.va.service;

import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * ログインユーザ取得サービス
 */
@Service
public class LoginUserService implements UserDetailsService {

    /**
     * ユーザ組織定数
     */
    public static enum AuthorityCode {
        /**
         * These codes are compared with the authority value stored for a user, and only ADMIN's
         * code is ever checked.
         */
        GENERAL("1"), // 一般
        ADMIN("9"); // 管理者

        private String code;

        AuthorityCode(String code) {
            this.code = code;
        }
    }

    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
    private static SystemLogger systemLogger = SystemLogger
            .getInstance(LoginUserService.class);

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // 認証処理
        // AccountDtoはUserDetailsを実装しているのでそのまま返す
        AccountDto acount = new AccountDto();
        acount.setUserName(username);
        String password = null;
        try {
            // ユーザ情報取得
            password = csvUtilService.getPassword(CipherService.encrypt(username));
            // パスワードが空の場合パスワード「なし」とする
            if(password == null || password.equals("")) {
                // This is thrown inside the try, so the catch below wraps it in a second
                // UsernameNotFoundException with this one as its cause.
                throw new UsernameNotFoundException("User not found for login id: " + username);
            } else {
                acount.setPassword(CipherService.decrypt(password));
            }
        } catch (Exception e) {
            // パスワード取得処理でエラー発生した場合は、ユーザなしとして扱う。
        	systemLogger.trace(e.getMessage());
        	// Any failure, including an empty password or a cipher error, is reported to Spring
        	// Security as an unknown user.
        	throw new UsernameNotFoundException("User not found for login id: " + username, e);
        }

        return acount;
    }

    /**
    *
    * ユーザ組織チェック
    *
    * @param userName ユーザ名
    * @return true:一般　false:管理者
    */
   public static boolean checkAuthorityUser(String userName) {
       try {
           // ユーザ組織情報取得
           String Authority = csvUtilService.getAuthority(CipherService.encrypt(userName));

           // Any stored value other than the ADMIN code, including null, counts as a general user.
           if(!AuthorityCode.ADMIN.code.equals(Authority)){
               return true;
           } else {
               return false;
           }
       } catch (Exception e) {
           // ユーザ組織判定処理でエラー発生した場合は、trueとする。
    	   systemLogger.trace(e.getMessage());
           // Errors fall back to general, so a failed lookup never yields administrator status.
           return true;
       }
   }
}
