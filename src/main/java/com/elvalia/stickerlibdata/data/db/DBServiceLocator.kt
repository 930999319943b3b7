package com.elvalia.stickerlibdata.data.db

import android.content.Context
import io.reactivex.Completable

/** Gives the app's one sticker keyboard database. */
object DBServiceLocator {

    private var database: StickerKeyboardDatabase? = null

    @Synchronized
    fun getDatabase(context: Context): StickerKeyboardDatabase =
        database ?: StickerKeyboardDatabase(context.applicationContext).also { database = it }
}

/** Empties the sticker database, on the thread it is subscribed on. */
fun clearStickerDatabase(db: StickerKeyboardDatabase): Completable =
    Completable.fromAction { db.writableDatabase.delete(StickerKeyboardDatabase.COLLECTIONS, null, null) }
