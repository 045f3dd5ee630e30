package quavonix.indie.rock.ws;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, each new, so one pending intent never replaces another.
 */
public final class RequestCodes {

    /**
     * The first code handed out is 1001.
     */
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so callers on different threads never get the same code until the counter wraps
        // past Integer.MAX_VALUE.
        return LAST.incrementAndGet();
    }
}
