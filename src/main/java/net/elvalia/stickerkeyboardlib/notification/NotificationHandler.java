/*
 * Handles OneSignal remote notifications for the sticker keyboard. Each call rebuilds the
 * preferences and database fields from the context, reads the "sticker_keyboard_data" string from
 * the notification's additional data, and parses it with Gson. The parsed flags then clear update
 * times, all data, or per-collection update times. Last, the handler completes the event with the
 * notification to show it, or with null to suppress it. The clear methods depend on those two
 * fields being set first; when a field is unset they throw Kotlin's uninitialized-property
 * exception.
 */
package net.elvalia.stickerkeyboardlib.notification;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.elvalia.stickerlibdata.data.db.DBServiceLocator;
import com.elvalia.stickerlibdata.data.db.DBServiceLocatorKt;
import com.elvalia.stickerlibdata.data.db.StickerKeyboardDatabase;
import com.elvalia.stickerlibdata.data.preferences.StickerKeyboardPreferences;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import lib.sticker.keyboard.model.StickerKeyboardData;

import net.elvalia.stickerkeyboardlib.StickerKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHandler implements OneSignal.OSRemoteNotificationReceivedHandler {
    public static final Companion Companion = new Companion();
    public StickerKeyboardPreferences stickerKeyboardPreferences;
    public StickerKeyboardDatabase stickerKeyboardDatabase;

    /**
     * Tries a JSON object first and then a JSON array. For example, "[1,2]" fails as an object but
     * parses as an array and gives true, "abc" fails both and gives false, and null gives false.
     */
    public final boolean isValidJson(String str) {
        if (str == null) {
            return false;
        }
        try {
            new JSONObject(str);
        } catch (JSONException objectException) {
            try {
                new JSONArray(str);
            } catch (JSONException arrayException) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs stickerKeyboardPreferences set, normally by remoteNotificationReceived with a non-null
     * context.
     */
    public final void clearCollectionUpdate(int collectionId) {
        StickerKeyboardPreferences stickerKeyboardPreferences = this.stickerKeyboardPreferences;
        if (stickerKeyboardPreferences != null) {
            stickerKeyboardPreferences.clearCollectionUpdateTime(collectionId);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stickerKeyboardPreferences");
        }
    }

    public final void clearServiceUpdate() {
        StickerKeyboardPreferences stickerKeyboardPreferences = this.stickerKeyboardPreferences;
        if (stickerKeyboardPreferences != null) {
            stickerKeyboardPreferences.clearServiceUpdateTime();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stickerKeyboardPreferences");
        }
    }

    /**
     * The preferences are cleared at once on the calling thread. The database clear runs on the io
     * scheduler and is observed on the main thread; success does nothing and an error is passed to
     * StickerKeyboard.reportError. The subscription result is not kept, which is why the
     * CheckResult lint is suppressed.
     */
    @SuppressLint({"CheckResult"})
    public final void clearAll() {
        StickerKeyboardPreferences stickerKeyboardPreferences = this.stickerKeyboardPreferences;
        if (stickerKeyboardPreferences != null) {
            stickerKeyboardPreferences.clearAllData();
            StickerKeyboardDatabase stickerKeyboardDatabase = this.stickerKeyboardDatabase;
            if (stickerKeyboardDatabase != null) {
                DBServiceLocatorKt.clearStickerDatabase(stickerKeyboardDatabase).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                }, throwable -> StickerKeyboard.reportError(new Throwable("Error while deleting all database. " + throwable.getMessage())));
            } else {
                // Preferences have already been cleared when this is reached.
                Intrinsics.throwUninitializedPropertyAccessException("stickerDatabase");
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stickerKeyboardPreferences");
        }
    }

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {
        // With a null context the fields keep whatever an earlier call set, and if none did, any
        // clear command throws.
        if (context != null) {
            this.stickerKeyboardPreferences = new StickerKeyboardPreferences(context);
            this.stickerKeyboardDatabase = DBServiceLocator.INSTANCE.getDatabase(context);
        }
        // A null event is neither inspected nor completed.
        if (event != null) {
            JSONObject additionalData = event.getNotification().getAdditionalData();
            if (additionalData != null && additionalData.has("sticker_keyboard_data")) {
                String stickerData;
                try {
                    // A failure here is rethrown unchecked, so the method exits without completing
                    // the event.
                    stickerData = additionalData.getString("sticker_keyboard_data");
                } catch (JSONException exception) {
                    throw new IllegalStateException(exception);
                }
                if (isValidJson(stickerData)) {
                    StickerKeyboardData data = null;
                    // A Gson parse failure or a null result suppresses the notification and skips
                    // every clear command.
                    try {
                        data = new Gson().fromJson(stickerData, StickerKeyboardData.class);
                    } catch (Exception exception) {
                        event.complete(null);
                        return;
                    }
                    if (data == null) {
                        event.complete(null);
                        return;
                    }
                    // Boolean.TRUE.equals treats a missing flag as false. The commands run in a
                    // fixed order: service update time, then all data, then each listed
                    // collection.
                    if (Boolean.TRUE.equals(data.getClearServiceUpdate())) {
                        clearServiceUpdate();
                    }
                    if (Boolean.TRUE.equals(data.getClearAll())) {
                        clearAll();
                    }
                    // For ids [3, 7], clearCollectionUpdateTime runs for 3 and then for 7, and an
                    // empty or missing list clears nothing.
                    List<Integer> collectionIds = data.getClearCollectionIds();
                    if (collectionIds != null) {
                        for (Integer collectionId : collectionIds) {
                            clearCollectionUpdate(collectionId);
                        }
                    }
                    // Only an explicit showNotification of true displays the notification;
                    // otherwise it is completed with null and not shown.
                    if (Boolean.TRUE.equals(data.getShowNotification())) {
                        event.complete(event.getNotification());
                    } else {
                        event.complete(null);
                    }
                } else {
                    // Sticker data that is not JSON is shown like an ordinary push.
                    event.complete(event.getNotification());
                }
            } else {
                // An ordinary push, without sticker data, is shown right away.
                event.complete(event.getNotification());
            }
        }
    }

    /**
     * Has no members; a single instance is held in the static Companion field.
     */
    public static final class Companion {

    }
}
