package quavonix.indie.rock.ws;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: a weak reference to the service itself, so a
 * client that outlives the service does not keep it alive.
 */
public class LocalBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
