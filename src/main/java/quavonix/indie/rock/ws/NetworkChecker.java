package quavonix.indie.rock.ws;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device can reach a network and keep downloads on its storage.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /** A network interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up counts. Whether a host can actually be reached is not
                // tested.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces counts as no network.
            e.printStackTrace();
        }
        return false;
    }

    /** The shared storage that holds the cache is mounted for writing. */
    public static boolean canAccessStorage() {
        // Storage that is mounted read-only does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download can be fetched and stored. */
    public static boolean canDownload() {
        return isAvailable() && canAccessStorage();
    }
}
