/*
 * Holds the clearing and notification flags of a push message, filled by field reflection. The
 * fields are boxed, so a key that is absent stays null instead of false, and callers can tell
 * absent apart from false.
 */
package lib.sticker.keyboard.model;

import java.util.List;

/** The "sticker_keyboard_data" entry of a push payload, as Gson reads it. */
public class StickerKeyboardData {

    private Boolean clearServiceUpdate;
    private Boolean clearAll;
    /**
     * This stays null, not an empty list, when the payload has no such key.
     */
    private List<Integer> clearCollectionIds;
    private Boolean showNotification;

    public Boolean getClearServiceUpdate() {
        return clearServiceUpdate;
    }

    public Boolean getClearAll() {
        return clearAll;
    }

    public List<Integer> getClearCollectionIds() {
        return clearCollectionIds;
    }

    public Boolean getShowNotification() {
        return showNotification;
    }
}
