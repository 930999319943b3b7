package shared.features.sketchui;

import com.elvalia.sketchlib.R;

/** The sketch screen's layouts. */
public final class SketchLayouts {
    public static final int activity_sketch = R.layout.activity_sketch;

    private SketchLayouts() {}
}
