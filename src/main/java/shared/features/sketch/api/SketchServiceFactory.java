/*
 * Builds the style-image service as a downloader that writes into a folder in the app cache, using
 * one OkHttp client. Each request returns a cold Observable: every subscription runs a blocking
 * HTTP GET on the subscribing thread. It streams the body to a PNG named after the item and emits
 * Started, fractional Progress, then Completed with the file, or Failed. Destroying the service
 * cancels the client's calls.
 */
package shared.features.sketch.api;

import android.content.Context;

import com.editor.download.model.DownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SketchServiceFactory {

    private SketchServiceFactory() {}

    public static SketchService createService(Context context, SketchConfig config) {
        return new Downloader(context.getCacheDir(), config, new OkHttpClient());
    }

    /** Downloads a style's image into the cache folder: Started, Progress per chunk, then Completed or Failed. */
    private static final class Downloader implements SketchService {
        private final File folder;
        private final SketchConfig config;
        private final OkHttpClient client;
        private volatile boolean destroyed;

        Downloader(File cacheDir, SketchConfig config, OkHttpClient client) {
            // All styles share this one subfolder, so downloading the same name again overwrites
            // the same file.
            this.folder = new File(cacheDir, "sketch_styles");
            this.config = config;
            this.client = client;
        }

        @Override
        public Observable<DownloadState> requestSketch(SketchRequest request) {
            String name = request.getItem().getName();
            // The call is blocking, so the subscriber has to pick a background scheduler; a
            // RuntimeException here would reach onError instead of Failed.
            return Observable.create(emitter -> {
                emitter.onNext(new DownloadState.Started());
                File file = new File(folder, name + ".png");
                Request get = new Request.Builder().url(config.getStylesUrl() + name + ".png").build();
                try (Response response = client.newCall(get).execute()) {
                    ResponseBody body = response.body();
                    // A non-2xx status or a missing body goes down the same IOException path as a
                    // network error and ends as Failed.
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    // The folder is created only once a good response arrives, just before the
                    // file is opened.
                    folder.mkdirs();
                    long length = body.contentLength(), done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // contentLength() is -1 when the size is unknown, and then no Progress
                            // is emitted; with a known size, 16384 of 65536 bytes gives 0.25.
                            if (length > 0) emitter.onNext(new DownloadState.Progress(done / (float) length));
                        }
                    }
                    emitter.onNext(new DownloadState.Completed(file));
                } catch (IOException e) {
                    // A failed download deletes the partial file, so a file left in the folder
                    // after a Completed state is a whole download.
                    file.delete();
                    emitter.onNext(new DownloadState.Failed());
                }
                // The stream completes normally after either Completed or Failed, so subscribers
                // read the outcome from the last state.
                emitter.onComplete();
            });
        }

        @Override
        public boolean isDestroyed() {
            return destroyed;
        }

        @Override
        public void destroy() {
            destroyed = true;
            // Cancelling the in-flight calls makes a running execute or read throw IOException,
            // which ends that request as Failed.
            client.dispatcher().cancelAll();
        }
    }
}
