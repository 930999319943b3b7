/*
 * Robolectric tests of how NotificationHandler reacts to pushes. Each push is passed to
 * OneSignal.notificationReceived with its payload under "sticker_keyboard_data". The tests check
 * which StickerKeyboardPreferences keys and collection rows are cleared, and whether the received
 * notification is shown. setUp seeds four long values: the service update time and the collection
 * update times for ids 3, 4 and 5. The number of entries left then shows which ones a payload
 * cleared.
 */
package net.elvalia.stickerkeyboardlib.notification;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.elvalia.stickerlibdata.data.db.DBServiceLocator;
import com.elvalia.stickerlibdata.data.db.StickerKeyboardDatabase;
import com.elvalia.stickerlibdata.data.preferences.StickerKeyboardPreferences;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import kotlin.UninitializedPropertyAccessException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before public void setUp() {
        prefs = context.getSharedPreferences(StickerKeyboardPreferences.NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so all four keys exist before the push is handled.
        prefs.edit().putLong(StickerKeyboardPreferences.SERVICE_UPDATE_TIME, 1)
                .putLong(StickerKeyboardPreferences.COLLECTION_UPDATE_TIME + 3, 1)
                .putLong(StickerKeyboardPreferences.COLLECTION_UPDATE_TIME + 4, 1)
                .putLong(StickerKeyboardPreferences.COLLECTION_UPDATE_TIME + 5, 1).commit();
    }

    private OSNotificationReceivedEvent push(String data) throws Exception {
        // Wraps the payload string as the value of the one key the handler reads, so tests can
        // pass both valid and broken JSON.
        return OneSignal.notificationReceived(context, new JSONObject().put("sticker_keyboard_data", data));
    }

    private long collections(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, StickerKeyboardDatabase.COLLECTIONS);
    }

    @Test public void payloadClearsWhatItsFlagsNameAndShowsTheNotification() throws Exception {
        SQLiteDatabase db = DBServiceLocator.INSTANCE.getDatabase(context).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("name", "cats");
        db.insert(StickerKeyboardDatabase.COLLECTIONS, null, row);

        OSNotificationReceivedEvent event =
                push("{\"clearServiceUpdate\":true,\"clearCollectionIds\":[3,4],\"showNotification\":true}");
        // With showNotification true, the shown notification is the received object itself.
        assertSame(event.getNotification(), event.getShownNotification());
        // Only collection 5's key is left: clearServiceUpdate removed the service time, and
        // clearCollectionIds removed the keys for ids 3 and 4.
        assertEquals(1, prefs.getAll().size());
        assertTrue(prefs.contains(StickerKeyboardPreferences.COLLECTION_UPDATE_TIME + 5));
        // The inserted collection row survives this payload; only clearAll empties the table.
        assertEquals(1, collections(db));

        push("{\"clearAll\":true}");
        assertTrue(prefs.getAll().isEmpty());
        // The table is emptied asynchronously, so this polls for up to 5 seconds (500 checks, 10
        // ms apart).
        for (int i = 0; i < 500 && collections(db) > 0; i++) Thread.sleep(10);
        assertEquals(0, collections(db));
    }

    @Test public void stickerDataWithoutShowNotificationIsNotShown() throws Exception {
        OSNotificationReceivedEvent event = push("{\"clearServiceUpdate\":true}");
        assertFalse(prefs.contains(StickerKeyboardPreferences.SERVICE_UPDATE_TIME));
        assertTrue(event.isCompleted());
        // Sticker data without showNotification still completes the event, but shows nothing.
        assertNull(event.getShownNotification());
    }

    @Test public void unparsablePayloadCompletesWithNull() throws Exception {
        // A JSON array where an object is expected completes the event without showing a
        // notification.
        OSNotificationReceivedEvent event = push("[1,2]");
        assertTrue(event.isCompleted());
        assertNull(event.getShownNotification());
    }

    @Test public void missingKeyOrInvalidJsonClearsNothingAndShowsThePush() throws Exception {
        OSNotificationReceivedEvent missing = OneSignal.notificationReceived(context, new JSONObject().put("x", 1));
        OSNotificationReceivedEvent invalid = push("{\"clearAll\":true");
        assertSame(missing.getNotification(), missing.getShownNotification());
        assertSame(invalid.getNotification(), invalid.getShownNotification());
        // Neither a push without the key nor malformed JSON clears any of the four seeded
        // preferences.
        assertEquals(4, prefs.getAll().size());
    }

    @Test(expected = UninitializedPropertyAccessException.class)
    public void throwsWhenNoContextEverCame() {
        // A handler that has never received a context fails with Kotlin's
        // UninitializedPropertyAccessException instead of working with a null context.
        new NotificationHandler().remoteNotificationReceived(null, new OSNotificationReceivedEvent(
                new OSNotification(new JSONObject(java.util.Map.of("sticker_keyboard_data", "{\"clearServiceUpdate\":true}")))));
    }
}
