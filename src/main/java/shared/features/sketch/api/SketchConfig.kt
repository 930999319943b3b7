package shared.features.sketch.api

/** Settings of the sketch service: the address the background style images are downloaded from. */
class SketchConfig(val stylesUrl: String) {

    companion object {
        fun create(): SketchConfig {
            return SketchConfig("https://render.service.example/styles/")
        }
    }
}
