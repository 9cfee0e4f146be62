package com.webank.wbcloudfaceverify2.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks a resident ID number of the People's Republic of China (GB 11643-1999): 17 digits and a
 * check character, with a real birth date (yyyyMMdd, from 1900 until today) at positions 7-14
 * and the ISO 7064 MOD 11-2 check character (0-9 or X) last.
 */
public class IdentifyCardValidate {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    /**
     * Returns the number itself when it is valid, otherwise the reason it is not. A lower-case x
     * is not accepted; callers upper-case it first.
     */
    public static String validate_effective(String idNo) {
        if (idNo == null || idNo.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        if (!idNo.matches("\\d{17}[0-9X]")) {
            return "身份证号码前17位应为数字，最后一位应为数字或X";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date birth = format.parse(idNo.substring(6, 14));
            if (birth.after(new Date()) || birth.before(format.parse("19000101"))) {
                return "身份证出生日期不在有效范围内";
            }
        } catch (ParseException e) {
            return "身份证出生日期无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CHARS.charAt(sum % 11) != idNo.charAt(17)) {
            return "身份证校验码无效，不是合法的身份证号码";
        }
        return idNo;
    }
}
