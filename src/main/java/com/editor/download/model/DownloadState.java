package com.editor.download.model;

import java.io.File;

/** What a style download reports: started, progress (a fraction), completed with the file, or failed. */
public abstract class DownloadState {

    /** The downloaded file; only a completed download has one. */
    public File getData() {
        return null;
    }

    public static final class Started extends DownloadState {}

    public static final class Failed extends DownloadState {}

    public static final class Progress extends DownloadState {
        private final float progress;

        public Progress(float progress) {
            this.progress = progress;
        }

        public float getProgress() {
            return progress;
        }
    }

    public static final class Completed extends DownloadState {
        private final File data;

        public Completed(File data) {
            this.data = data;
        }

        @Override
        public File getData() {
            return data;
        }
    }
}
