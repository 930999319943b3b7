package shared.resources.ids;

import com.elvalia.instasquare.R;

/** Names the app's R.id values. */
public final class ViewIds {
    public static final int tilt_fragment_container = R.id.tilt_fragment_container;
}
