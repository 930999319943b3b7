/*
 * Fills the native ad slot inside the sticker keyboard. The fragment inflates its own data-bound
 * layout and, once the activity exists, takes the native ad object from the parent fragment's
 * StickerKeyboardViewModel and loads it into the activity. It also registers a listener on that
 * object, and each time the listener is invoked a fresh load runs. Without a parent fragment
 * nothing is loaded.
 */
package net.elvalia.stickerkeyboardlib.ui.keyboard.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import net.app.stickerkeyboardlib.R
import net.app.stickerkeyboardlib.databinding.FragmentNativeAdBinding
import net.app.stickerkeyboardlib.ui.keyboard.StickerKeyboardViewModel

class StickerNativeAdFragment : Fragment() {

    private var binding: FragmentNativeAdBinding? = null
    private lateinit var stickerKeyboardViewModel: StickerKeyboardViewModel

    companion object {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to the parent fragment, so this fragment shares the instance
        // the keyboard fragment uses; without a parent, the lateinit field stays unset.
        parentFragment?.let { parentFragment ->
            stickerKeyboardViewModel = ViewModelProviders.of(parentFragment)
                .get(StickerKeyboardViewModel::class.java)

            // The cast requires the host to be an AppCompatActivity; any other activity type
            // throws ClassCastException here.
            activity?.let { parentActivity ->

                stickerKeyboardViewModel.getAdNative()
                    ?.loadAdAndView(parentActivity as AppCompatActivity)
            }

            // activity is read again when the listener runs, so if the fragment has been detached
            // by then it is null and no load happens.
            stickerKeyboardViewModel.getAdNative()?.setAdListener {
                activity?.let { parentActivity ->
                    stickerKeyboardViewModel.getAdNative()
                        ?.loadAdAndView(parentActivity as AppCompatActivity)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated with attachToRoot false because the fragment manager adds the
        // returned root to the container itself.
        binding =
            DataBindingUtil.inflate<FragmentNativeAdBinding>(inflater, R.layout.fragment_native_ad, container, false)

        return binding?.root
    }
}
