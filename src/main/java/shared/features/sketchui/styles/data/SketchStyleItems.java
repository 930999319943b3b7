/*
 * Builds the fixed list of style items once, on first use, from the configured styles URL and a
 * fixed list of names. Each item's thumbnail sits under that URL as the name followed by
 * "_thumb.png".
 */
package shared.features.sketchui.styles.data;

import shared.features.sketch.api.SketchConfig;

/** The downloadable background styles that the colour list shows in single background mode. */
public final class SketchStyleItems {
    private static final String[] NAMES = {"paper", "dusk", "sea", "forest", "rose"};
    private static Item[] items;

    private SketchStyleItems() {}

    /**
     * The method is synchronized, so two first callers can't both build the array; later calls
     * return the same array.
     */
    public static synchronized Item[] getItems() {
        if (items == null) {
            String url = SketchConfig.Companion.create().getStylesUrl();
            items = new Item[NAMES.length];
            // With base URL B, "paper" gets the thumbnail B + "paper_thumb.png", while the
            // downloader fetches the full image from B + "paper.png".
            for (int i = 0; i < NAMES.length; i++) items[i] = new Item(NAMES[i], url + NAMES[i] + "_thumb.png");
        }
        return items;
    }

    public static final class Item {
        private final String name;
        private final String thumbnailUrl;

        Item(String name, String thumbnailUrl) {
            this.name = name;
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getName() {
            return name;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }
}
