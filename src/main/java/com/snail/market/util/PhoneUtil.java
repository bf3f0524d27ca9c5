package com.snail.market.util;

/**
 * Mainland mobile numbers: 11 digits starting with 1.
 */
public class PhoneUtil {

    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * Keeps the first three and the last four digits, with **** between.
     */
    public static String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
