/*
 * Static helpers that format the current wall-clock time and pair it with a microsecond figure
 * taken from System.nanoTime. Formatters are held in ThreadLocals so each thread works on its own
 * SimpleDateFormat or DecimalFormat instance, since those classes keep mutable state.
 * printCurrentMicroTime joins the millisecond-precision time and the microsecond part with a
 * comma.
 */
package com.sohu.searchhub.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelper {
    private static long startNanoTime = System.nanoTime();
    private static final ThreadLocal<DateFormat> dateFormator = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        };
    };

    private static final ThreadLocal<DateFormat> timeFormator = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS");
        };
    };

    private static final ThreadLocal<DecimalFormat> intFormator = new ThreadLocal<DecimalFormat>() {
        protected DecimalFormat initialValue() {
            // Pads to at least three digits, so 7 prints as 007.
            return new DecimalFormat("000");
        };
    };

    public static Date getCurrentTime() {
        return new Date(System.currentTimeMillis());
    }

    public static MicroDateTime getCurrentMicroTime() {
        // Takes the nanoseconds elapsed since class load modulo one million, then divides by 1000
        // to get 0 to 999. Example: an elapsed 5,123,456,789 ns gives 456,789, which becomes 456.
        int uS = (int) ((System.nanoTime() - startNanoTime) % 1000000L) / 1000;
        return new MicroDateTime(System.currentTimeMillis(), uS);
    }

    public static String printCurrentDateTime() {
        return dateFormator.get().format(getCurrentTime());
    }

    public static String printCurrentTime() {
        return timeFormator.get().format(getCurrentTime());
    }

    public static String printCurrentMicroTime() {
        MicroDateTime dateTime = getCurrentMicroTime();
        // Produces text such as 12:34:56.789,456.
        return timeFormator.get().format(dateTime) + "," + intFormator.get().format(dateTime.getMicroSecond());
    }

    public static class MicroDateTime extends Date {

        private static final long serialVersionUID = 3519542654105747056L;
        protected int microSecond;

        public int getMicroSecond() {
            return microSecond;
        }

        protected MicroDateTime(long millis, int uS) {
            super(millis);
            microSecond = uS;
        }
    }
}
