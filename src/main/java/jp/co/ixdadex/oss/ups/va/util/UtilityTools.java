/*
 * Converts text to an Optional integer, mapping input that cannot be parsed to empty.
 */
package jp.co.ixdadex.oss.ups.va.util;

import java.util.Optional;

/**
 * ユーティリティクラス
 *
 */
public class UtilityTools {
    
    /**
     * Integerに変換
     * @param str 対象の文字列
     * @return Optional Integerに変換したもの。変換不可なら空のOptional
     */
    public static Optional<Integer> parseOptionalInteger(String str) {
        
        try {
            // A null or out-of-range string such as "3000000000" also throws NumberFormatException
            // and gives an empty Optional.
            return Optional.ofNullable(Integer.valueOf(str));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
    

}
