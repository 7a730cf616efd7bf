/*
 * Decides whether the login screen shows beta mode, based on the mode record that csvUtilService
 * returns for the key "2".
 */
package jp.co.ixdadex.oss.ups.va.service;

import jp.co.ixdadex.oss.ups.va.entity.ModeInfoEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LoginService {

    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();

    /**
     * ログイン画面のベータモード表示判定（true：表示、false：非表示）
     * @return ログイン画面のベータモード表示判定（true：表示、false：非表示）
     * @throws Exception
     */
    public boolean isBetaModeDisplay() throws Exception {
        ModeInfoEntity modeInfo;
        modeInfo = csvUtilService.getModeInfo("2");

        //無効設定がブランクかつ、有効日付がブランク以外
        if(StringUtils.isBlank(modeInfo.getDisabled()) && StringUtils.isNoneBlank(modeInfo.getModeStartDate())) {
            // True only when the disabled field is blank and a start date is set; any non-blank
            // disabled text hides the display.
            return true;
        } else {
            return false;
        }
    }
}
