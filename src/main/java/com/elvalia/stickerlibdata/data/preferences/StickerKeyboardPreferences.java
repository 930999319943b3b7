/*
 * Wraps a private SharedPreferences file holding update times for the service and for each
 * collection. It can remove the service time, one collection's time, or everything in the file.
 */
package com.elvalia.stickerlibdata.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the sticker keyboard service's and each sticker collection's last update time. */
public class StickerKeyboardPreferences {

    public static final String NAME = "sticker_keyboard_preferences";
    public static final String SERVICE_UPDATE_TIME = "service_update_time";
    /**
     * This is a prefix with the collection id appended, so collection 7 is stored as
     * "collection_update_time_7".
     */
    public static final String COLLECTION_UPDATE_TIME = "collection_update_time_";

    private final SharedPreferences preferences;

    public StickerKeyboardPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void clearServiceUpdateTime() {
        // apply() writes asynchronously, so the removal shows in memory at once but reaches disk
        // later.
        preferences.edit().remove(SERVICE_UPDATE_TIME).apply();
    }

    public void clearCollectionUpdateTime(int collectionId) {
        preferences.edit().remove(COLLECTION_UPDATE_TIME + collectionId).apply();
    }

    public void clearAllData() {
        // Removes every key in this file, which covers the service time and all collection times
        // at once.
        preferences.edit().clear().apply();
    }
}
