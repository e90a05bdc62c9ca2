package com.weldaza.fma.soap.client.requests;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes dates as the SOAP API takes them ("yyyy-MM-dd'T'HH:mm:ss", the device's local time), the form
 * {@code XmlNode.date} reads back.
 */
public final class SoapDates {

    private SoapDates() {
    }

    /** The date as a SOAP dateTime, or null for no date. */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    /** A list of ints as repeated {@code <int>} elements, or null for no list. */
    public static String ints(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            builder.append("<int>").append(value).append("</int>");
        }
        return builder.toString();
    }
}
