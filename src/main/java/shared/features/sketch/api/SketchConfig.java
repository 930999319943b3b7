package shared.features.sketch.api;

/** Settings of the sketch service: the address the background style images are downloaded from. */
public final class SketchConfig {
    public static final Companion Companion = new Companion();

    private final String stylesUrl;

    public SketchConfig(String stylesUrl) {
        this.stylesUrl = stylesUrl;
    }

    public String getStylesUrl() {
        return stylesUrl;
    }

    public static final class Companion {
        public SketchConfig create() {
            return new SketchConfig("https://render.service.example/styles/");
        }
    }
}
