/*
 * Runs each StringUtil validator over values it must accept and values it must reject, all through
 * one shared helper, so a failing case names the exact string that was misjudged.
 */
package com.calrilia.app.rwgl;

import static org.junit.Assert.*;

import com.calrilia.app.rwgl.utils.StringUtil;

import org.junit.Test;

import java.util.function.Predicate;

/** The patterns the forms rest on: each accepts its good values and refuses the bad ones. */
public class StringUtilTest {

    /**
     * Each value is passed as its own assertion message, so a failure reports the string that was
     * judged wrongly. Every good value is checked before any bad one.
     */
    static void check(Predicate<String> rule, String[] good, String[] bad) {
        for (String s : good) assertTrue(s, rule.test(s));
        for (String s : bad) assertFalse(s, rule.test(s));
    }

    @Test
    public void telPhoneNumber() {
        // 138… and 199… pass while 128… fails, so the second digit is constrained as well as the
        // leading 1. Ten and twelve digits fail on length alone.
        check(StringUtil::isTelPhoneNumber, new String[]{"13800000001", "19912345678"},
                new String[]{"12800000001", "1380000000", "138000000011", "23800000001", "1380000000a"});
    }

    @Test
    public void password() {
        check(StringUtil::isPassword, new String[]{"abc123", "ABCdef1234567890"},
                new String[]{"abc12", "abcdef12345678901", "abc 123", "abc12!", "密码密码密码"});
    }

    @Test
    public void email() {
        check(StringUtil::isEmail, new String[]{"zhangsan@example.com", "a.b+c@mail.example.cn"},
                new String[]{"zhangsan@example", "zhangsan.example.com", "@example.com", "a@b.com x"});
    }

    @Test
    public void idCardNumber() {
        check(StringUtil::isSfzhm, new String[]{"110101199001011234", "11010119900101123X"},
                new String[]{"11010119900101123", "1101011990010112345", "11010119900101123x", "X10101199001011234"});
    }

    @Test
    public void fax() {
        check(StringUtil::isCz, new String[]{"010-12345678", "0571-1234567", "01012345678", "12345678"},
                new String[]{"123456", "123456789", "10-12345678", "010-123456", "13800000001"});
    }

    @Test
    public void phoneIsLandlineOrMobile() {
        check(StringUtil::isDh, new String[]{"010-12345678", "1234567", "13800000001"},
                new String[]{"12800000001", "010-123", "138000000011"});
    }

    /** DsbssqActivity's month check. */
    @Test
    public void month() {
        // These cases hold only if isTrue matches the whole string. A search would find "01" at
        // the start of "012" through the first branch and accept it.
        check(s -> StringUtil.isTrue(s, "^0?[1-9]|1[0-2]$"), new String[]{"3", "03", "10", "12"},
                new String[]{"13", "0", "00", "012", "1a", ""});
    }
}
