package com.pelbelor.fep.aphone.util.audio;

/**
 * Converts a dubbing line's time, written as the material's subtitle writes it ("00:01:02,500",
 * "01:02.5" or "62.5"), to milliseconds.
 */
public class TimeConverter {

    public static long convert(String time) {
        double seconds = 0;
        for (String part : time.trim().replace(',', '.').split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }
}
