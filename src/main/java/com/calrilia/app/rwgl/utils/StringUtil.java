package com.calrilia.app.rwgl.utils;

/**
 * Form checks. Every pattern must match the whole text.
 */
public class StringUtil {

    public static boolean isTrue(String text, String regex) {
        return text.matches(regex);
    }

    /** 11-digit mobile number: 1, then 3 to 9, then 9 digits. */
    public static boolean isTelPhoneNumber(String text) {
        return text.matches("1[3-9]\\d{9}");
    }

    /** 6 to 16 letters or digits. */
    public static boolean isPassword(String text) {
        return text.matches("[A-Za-z0-9]{6,16}");
    }

    /** name@domain, with at least one dot in the domain. */
    public static boolean isEmail(String text) {
        return text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** 18-character resident ID: 17 digits, then a digit or X. */
    public static boolean isSfzhm(String text) {
        return text.matches("\\d{17}[\\dX]");
    }

    /** Fax: a landline, optional area code (0 and 2 or 3 digits, optional '-'), then 7 or 8 digits. */
    public static boolean isCz(String text) {
        return text.matches("(0\\d{2,3}-?)?\\d{7,8}");
    }

    /** Phone: a landline as in isCz, or a mobile number. */
    public static boolean isDh(String text) {
        return isCz(text) || isTelPhoneNumber(text);
    }
}
