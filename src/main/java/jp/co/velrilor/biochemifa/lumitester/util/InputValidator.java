/*
 * Checks user-entered strings against simple format and length rules, and supplies an InputFilter
 * that rejects input starting with an emoji or certain symbol characters. Every check returns
 * false for null or empty input through TextUtils.isEmpty.
 */
package jp.co.velrilor.biochemifa.lumitester.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {
    public static boolean isValidEmail(String email) {
        boolean result = false;
        if (!TextUtils.isEmpty(email)) {
            Pattern pattern = Pattern.compile(".+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*");
            Matcher matcher = pattern.matcher(email);
            result = matcher.matches();
        }

        return result;
    }

    public static boolean isValidNameLength(String name) {
        // Length is counted in UTF-16 chars, so a surrogate pair counts as two toward the limit of
        // 18. The 1 <= check is already implied by isEmpty.
        return !TextUtils.isEmpty(name) && 1 <= name.length() && name.length() <= 18;
    }

    public static boolean isValidCodeLength(String Code) {
        return !TextUtils.isEmpty(Code) && 1 <= Code.length() && Code.length() <= 18;
    }

    public static boolean isValidIdLength(String id) {
        return !TextUtils.isEmpty(id) && 1 <= id.length() && id.length() <= 18;
    }

    public static boolean isValidTitleLength(String Title) {
        return !TextUtils.isEmpty(Title) && 1 <= Title.length() && Title.length() <= 18;
    }

    /**
     * The filter sees only the newly typed or pasted text. Returning source keeps that text, and
     * returning "" discards the whole insertion.
     */
    public static InputFilter emojiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // 絵文字入力チェック
            if (source.length() == 0) {
                return source; // すぐに返す
            }

            // 絵文字・記号の範囲チェック
            int unicode = Character.codePointAt(source, 0);
            if (unicode >= 0x1f000 && unicode <= 0x1f00f || unicode >= 0x1f0c0 && unicode <= 0x1f0cf ||
                    unicode >= 0x1f170 && unicode <= 0x1f19f || unicode >= 0x1f1e6 && unicode <= 0x1f1ff ||
                    unicode >= 0x1f200 && unicode <= 0x1f23f || unicode >= 0x1f250 && unicode <= 0x1f25f ||
                    unicode >= 0x1f300 && unicode <= 0x1f5ff || unicode >= 0x1f600 && unicode <= 0x1f64f ||
                    unicode >= 0x1f680 && unicode <= 0x1f6ff || unicode >= 0x1f900 && unicode <= 0x1f9ff ||
                    unicode >= 0xa0 && unicode <= 0xaf || unicode >= 0x2030 && unicode <= 0x204f ||
                    unicode >= 0x2120 && unicode <= 0x213f || unicode >= 0x2190 && unicode <= 0x21af ||
                    unicode >= 0x2310 && unicode <= 0x232f || unicode >= 0x23c0 && unicode <= 0x23cf ||
                    unicode >= 0x23e0 && unicode <= 0x23ff || unicode >= 0x24c0 && unicode <= 0x24cf ||
                    unicode >= 0x25a0 && unicode <= 0x25cf || unicode >= 0x25f0 && unicode <= 0x25ff ||
                    unicode >= 0x2600 && unicode <= 0x26ff || unicode >= 0x2700 && unicode <= 0x27bf ||
                    unicode >= 0x2930 && unicode <= 0x293f || unicode >= 0x2b00 && unicode <= 0x2b5f ||
                    unicode >= 0x3030 && unicode <= 0x303f || unicode >= 0x3290 && unicode <= 0x329f) {

                return ""; // emoji削除
            }
            return source; // 常時入力許可
        }
    };

    public static boolean isValidDescriptionLength(String description) {
        // Follows the same rule as the other length checks, but with an upper limit of 50.
        return !TextUtils.isEmpty(description) && 1 <= description.length() && description.length() <= 50;
    }

}
