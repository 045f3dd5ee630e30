package quavonix.indie.rock.ws;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The playback type chosen in the settings; streaming unless another is set. */
    public static PlaybackType getPlaybackType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlaybackType
        // constant, so stored values must match constant names exactly.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
