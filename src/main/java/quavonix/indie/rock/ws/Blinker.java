package quavonix.indie.rock.ws;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread twice a second, from start until stop.
 */
public class Blinker implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending run first means a second start restarts the cycle instead of
        // running two cycles side by side at twice the rate.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        // The next run is queued only after the task returns, so if the task throws, the cycle
        // ends.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
