/*
 * Static date helpers: named SimpleDateFormat patterns, an age calculator, and format and parse
 * methods that build a new formatter on every call with the default locale and time zone.
 */
package com.talvalia.emayecgmonitor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    //格式：年月日 时分
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";

    //格式：年月日 时分
    public static final String FORMAT_DATE_TIME1 = "yyyy年MM月dd日 HH:mm";

    //格式：年月
    public static final String FORMAT_DATE_TIME2= "yyyy年MM月";

    //格式：年月
    public static final String FORMAT_DATE_TIME3= "yyyy-MM";

    //格式：年月日
    public static final String FORMAT_DATE_TIME4= "yyyy年MM月dd日";

    //格式：年月日
    public static final String FORMAT_DATE_TIME5= "yyyy/MM/dd";

    //格式：时分
    public static final String FORMAT_DATE_TIME6= "HH:mm";

    //格式：年
    public static final String FORMAT_DATE_TIME7= "yyyy";

    //格式：年月日 24小时制
    public static final String FORMAT_DATE_TIME_02 = "yyyy-MM-dd HH:mm:ss";

    //格式：年月日 24小时制
    public static final String FORMAT_DATE_TIME_03 = "yyyy-MM-dd HH:mm:ss.SSS";

    //格式：年月日
    public static final String FORMAT_DATE_01 = "yyyy-MM-dd";

    //格式：年月日
    public static final String FORMAT_DATE_03 = "yyyyMMdd";

    //格式：年月日 时分秒
    public static final String FORMAT_DATE_04 = "yyyyMMddHHmmss";

    //时分秒 带毫秒
    public static final String FORMAT_TIME_01 = "HH:mm:ss.SSS";
    //时分秒
    public static final String FORMAT_TIME_02 = "HH:mm:ss";
    //时分
    public static final String FORMAT_TIME_03 = "HH:mm";
    //时分
    public static final String FORMAT_TIME_04 = "hh:mm";

    //计算出生日期 的 年龄
    public static int getAgeFromBirthTime(Date date) {
        // A null birth date yields age 0.
        int age = 0;
        if (date != null) {
            Calendar cal = Calendar.getInstance();

            Integer nowYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1; the current fields are read before
            // setTime reuses the same Calendar for the birth date.
            Integer nowMonth = cal.get(Calendar.MONTH) + 1;
            Integer nowDay = cal.get(Calendar.DAY_OF_MONTH);
            int birthYear;
            int birthMonth;
            int birthDay;

            cal.setTime(date);

            birthYear = cal.get(Calendar.YEAR);
            birthMonth = cal.get(Calendar.MONTH) + 1;
            birthDay = cal.get(Calendar.DAY_OF_MONTH);

            // Example: current month 3, birth month 5, years 34 apart gives age 34 and monthNum
            // -2, so the result is 33; with equal months, current day 10 and birth day 12, dayNum
            // is -2 and the result is also 33.
            age = nowYear - birthYear;

            int monthNum = nowMonth - birthMonth;
            int dayNum = nowDay - birthDay;

            // A birth year later than the current one is clamped to 0 here.
            if (age <= 0) {
                age = 0;
            }

            if (monthNum < 0) { //当前月份小于出生日期的月份，年龄-1
                age -= 1;
            } else if (monthNum == 0 && dayNum < 0) { //当前日期小于出生日期，年龄-1
                age -= 1;
            }
        }
        return age;
    }

    /**
     * 格式化日期为字符串
     */
    public static String dateStringWithFormat(String fromat, Date date) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fromat);
        return simpleDateFormat.format(date);
    }

    public static Date dateWithDateString(String format, String input) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        // Returns null when the input does not match the pattern, so callers must check the
        // result.
        try {
            return simpleDateFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
