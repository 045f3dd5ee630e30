package quavonix.indie.rock.ws;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link android.support.v7.preference.CheckBoxPreference} which sets the title
 * to a multi line {@link android.widget.TextView}.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * Creates a new instance of this {@link CustomCheckboxPreference}
     *
     * @param context {@link Context}
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Creates a new instance of this {@link CustomCheckboxPreference}
     *
     * @param context {@link Context}
     * @param attrs   {@link AttributeSet} to set this {@link android.support.v7.preference.Preference}
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new instance of this {@link CustomCheckboxPreference}
     *
     * @param context      {@link Context}
     * @param attrs        {@link AttributeSet} to set this {@link android.support.v7.preference.Preference}
     * @param defStyleAttr Default style attribute to set this {@link android.support.v7.preference.Preference}
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates a new instance of this {@link CustomCheckboxPreference}
     *
     * @param context         {@link Context}
     * @param attrs           {@link AttributeSet} to set this {@link android.support.v7.preference.Preference}
     * @param defStyleAttr    Default style attribute to set this {@link android.support.v7.preference.Preference}
     * @param defStyleRes Default style resource to set this {@link android.support.v7.preference.Preference}
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a title view is skipped rather than crashing.
        if (titleTextView != null) {
            // Lets long titles wrap onto several lines instead of being cut off on one.
            titleTextView.setSingleLine(false);
        }
    }
}
