/*
 * Immutable log record that prints its timestamp in the default locale's date and time format,
 * followed by the message.
 */
package com.lanvaza.android.publisher;

import java.text.DateFormat;

public class LanvaZaLogEntry {

    public final long timeMillis;
    public final String message;

    public LanvaZaLogEntry(long timeMillis, String message) {
        this.timeMillis = timeMillis;
        this.message = message;
    }

    public String toString() {
        String timeStr = DateFormat.getDateTimeInstance().format(timeMillis);
        return timeStr + ": " + message;
    }

}
