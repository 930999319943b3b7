/*
 * Wraps the style item to be downloaded; the service builds the file name and URL from the item's
 * name.
 */
package shared.features.sketch.api;

import shared.features.sketchui.styles.data.SketchStyleItems;

/** A request for one background style item. */
public final class SketchRequest {
    private final SketchStyleItems.Item item;

    public SketchRequest(SketchStyleItems.Item item) {
        this.item = item;
    }

    public SketchStyleItems.Item getItem() {
        return item;
    }
}
