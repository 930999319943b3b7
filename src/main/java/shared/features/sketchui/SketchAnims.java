package shared.features.sketchui;

import com.elvalia.sketchlib.R;

/** The sketch screen's animations. */
public final class SketchAnims {
    public static final int slide_out_right = R.anim.slide_out_right;

    private SketchAnims() {}
}
