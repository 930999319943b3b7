package shared.features.sketchui;

import com.elvalia.sketchlib.R;

/** The sketch screen's view ids. */
public final class SketchIds {
    public static final int rl_root = R.id.rl_root;
    public static final int sketchView = R.id.sketchView;
    public static final int saveImage = R.id.saveImage;
    public static final int standalone_back_image = R.id.standalone_back_image;
    public static final int square_sketch_layout = R.id.square_sketch_layout;
    public static final int detail_container_standalone_sketch = R.id.detail_container_standalone_sketch;

    private SketchIds() {}
}
