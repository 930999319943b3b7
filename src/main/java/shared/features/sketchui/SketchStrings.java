package shared.features.sketchui;

import com.elvalia.sketchlib.R;

/** The sketch screen's strings. */
public final class SketchStrings {
    public static final int crop_image_load_error_message = R.string.crop_image_load_error_message;
    public static final int ok = R.string.ok;
    public static final int square_lib_save_message = R.string.square_lib_save_message;
    public static final int square_lib_save_no = R.string.square_lib_save_no;
    public static final int directory = R.string.directory;
    public static final int saved_to_gallery = R.string.saved_to_gallery;
    public static final int facebook_like_url = R.string.facebook_like_url;
    public static final int hashtag_twitter = R.string.hashtag_twitter;
    public static final int error = R.string.error;

    private SketchStrings() {}
}
