package shared.resources.ids;

import com.elvalia.instasquare.R;

/** Names the app's R.layout values. */
public final class LayoutIds {
    public static final int activity_tilt = R.layout.activity_tilt;
}
