package shared.features.sketch.api;

import com.editor.download.model.DownloadState;

import io.reactivex.Observable;

/** Downloads background style images and reports each download's states. */
public interface SketchService {

    Observable<DownloadState> requestSketch(SketchRequest request);

    boolean isDestroyed();

    void destroy();
}
