package shared.resources.ids;

import com.elvalia.instasquare.R;

/** Names the app's R.drawable values. */
public final class DrawableIds {
    public static final int ic_launcher = R.drawable.ic_launcher;
}
