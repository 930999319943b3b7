package net.app.stickerkeyboardlib.ui.keyboard

import androidx.lifecycle.ViewModel
import com.adnetwork.standin.AdNative
import net.app.stickerkeyboardlib.R

/** The sticker keyboard's view model, shared with its child fragments: it holds the keyboard's native ad. */
class StickerKeyboardViewModel : ViewModel() {

    private val adNative = AdNative(R.id.native_ad_container)

    fun getAdNative(): AdNative? = adNative
}
