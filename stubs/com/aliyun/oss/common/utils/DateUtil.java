// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.common.utils;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtil {
    /** Parses an RFC 822 / RFC 1123 date such as "Tue, 03 Jun 2008 11:05:30 GMT". */
    public static Date parseRfc822Date(String dateString) throws ParseException {
        try {
            return Date.from(ZonedDateTime.parse(dateString.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException | NullPointerException e) {
            throw new ParseException("Unparseable date: " + dateString, 0);
        }
    }
}
