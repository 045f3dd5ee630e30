package quavonix.indie.rock.ws;

import java.util.Locale;

/**
 * Playing times as minutes and seconds, "m:ss".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int milliseconds) {
        // Negative times show as 0:00, and minutes never roll into hours: 3723000 ms gives
        // "62:03".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
