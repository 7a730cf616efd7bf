/*
 * Reads the login user from the Spring Security context and answers beta-mode questions from the
 * mode record with key "2", served by CsvUtilService. Each beta method fetches that record again
 * and reads a different combination of its flags.
 */
package jp.co.ixdadex.oss.ups.va.util;

import java.util.Objects;
import java.util.Optional;

import jp.co.ixdadex.oss.ups.va.dto.AccountDto;
import jp.co.ixdadex.oss.ups.va.dto.ModeInfoDto;
import jp.co.ixdadex.oss.ups.va.service.CsvUtilService;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * VA機能アプリケーション共通Utilクラス。
 *
 */
public class VirtuAttendantUtils {
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    
    /**
     * ログインユーザのユーザIDを取得します。
     * 
     * @return ログインユーザID
     */
    public static String getLoginUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        
        // Without an authentication, the result is an empty string. When one is present, the
        // principal must be an AccountDto, or the cast throws.
        if (Objects.nonNull(auth)) {
            // 認証情報がnullではない場合、取得
            AccountDto userDetails = (AccountDto)auth.getPrincipal();
            return userDetails.getUsername();
        }
        
        // 認証オブジェクトがない場合は空文字を返す
        return "";
    }

    /**
     * <p>ベータ機能モード判定メソッド。<br>
     * 　ベータ機能モードが有効期間内か否かの記録情報をreturnします。<br>
     * 
     * @return true：ベータ機能モード有効期間内,  false：ベータ機能モード無効
     * @throws Exception 
     */
    public static boolean isBetaMode() throws Exception {
        ModeInfoDto modeInfoDto = csvUtilService.getModeInfoDto("2");
        // Both enabled and started are required, so an enabled record whose period has not begun
        // does not count as beta.
        if (modeInfoDto.isEnabled() && modeInfoDto.isStartedApplicablePeriod()) {
            return true;
        }
        return false;
    }
    
    /**
     * ベータ機能モードの終了日を返却します。
     * @return ベータ機能モードの終了日（未設定の場合は空文字）
     * @throws Exception
     */
    public static String getBetaModeEndDate() throws Exception {
        ModeInfoDto modeInfoDto = csvUtilService.getModeInfoDto("2");
        // A missing end date becomes an empty string, never null.
        return Optional.ofNullable(modeInfoDto.getModeEndDate()).orElse("");
    }
    
    /**
     * <p>ベータ機能モード判定メソッド。<br>
     * 　ベータ機能モードが有効期間切れか否かの記録情報をreturnします。<br>
     * 
     * @return true：ベータ機能モード有効期間切れ,  false：ベータ機能期限切れでない
     * @throws Exception 
     */
    public static boolean isExpiredBetaMode() throws Exception {
        ModeInfoDto betaModeInfoDto = csvUtilService.getModeInfoDto("2");

        // Expiry checks only that the period has started and that today falls outside it by date.
        // The enabled flag is not consulted here.
        if (betaModeInfoDto.isStartedApplicablePeriod() && !betaModeInfoDto.isInApplicablePeriodOnlyDate()) {
            // ベータ機能有効期限が切れた場合は処理を終了する
            return true;
        }
        return false;
    }
}
