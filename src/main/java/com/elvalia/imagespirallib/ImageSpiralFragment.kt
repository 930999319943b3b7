/*
 * Hosts the spiral editor screen. The host hands in a bitmap and callbacks before the fragment is
 * shown. onActivityCreated builds the view model and the saver, asks for a permission, wires each
 * LiveData stream to the views and starts loading the bitmap. The save button logs the current
 * selection, then saves the rendered result off the main thread and reports its path or error back
 * on the main thread. Leaving the screen, or refusing the permission, ends any running save or the
 * screen itself.
 */
package com.elvalia.imagespirallib

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elvalia.imagespirallib.databinding.ImageSpiralBinding
import com.elvalia.imagespirallib.saver.BitmapSaver
import com.elvalia.imagespirallib.scanner.MediaScanner
import com.elvalia.imagespirallib.permission.PermissionHelper
import com.elvalia.imagespirallib.analytics.AnalyticsEvents
import com.elvalia.imagespirallib.state.SelectedItemChangedEvent
import com.elvalia.imagespirallib.util.view.SeekBarChangeListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import net.elvalia.analyticslib.Analytics

class ImageSpiralFragment : Fragment() {

    companion object Factory {
        /**
         * Returns a fresh instance with no bitmap or callbacks; the caller must set them before
         * the fragment reaches onActivityCreated.
         */
        fun create(): ImageSpiralFragment = ImageSpiralFragment()
    }

    /**
     * Set through setBitmap and read only in onViewCreated and onActivityCreated; a null or
     * recycled value makes onActivityCreated report an error instead of loading.
     */
    private var bitmap: Bitmap? = null
    private var onResultCallback: ((String) -> Unit)? = null
    private var onCloseCallback: (() -> Unit)? = null
    private var onErrorCallback: ((Throwable) -> Unit)? = null

    private lateinit var binding: ImageSpiralBinding
    private lateinit var spiralViewModel: SpiralViewModel

    /**
     * Holds the one running save, so a new save can drop the previous one and onDestroyView can
     * end it.
     */
    private var saveDisposable: Disposable? = null
    /**
     * Stays null until onActivityCreated finds an activity; saveBitmap reports an error while it
     * is null.
     */
    private var bitmapSaver: BitmapSaver? = null

    ////////////////////////////////////////////////
    // LIFE CYCLE
    ////////////////////////////////////////////////

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.fragment_spiral,
            container,
            false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the binding with an empty action so the layout has a state before any save result
        // arrives.
        binding.spiralAction = SpiralAction(null)
        binding.saveButton.setOnClickListener {
            trackCurrentSpiral()
            saveBitmap()
        }
        binding.closeButton.setOnClickListener {
            onCloseCallback?.invoke()
        }
        binding.spiralView.setBitmap(bitmap)
        binding.selectionView.addItemClickedListener { index, item ->
            spiralViewModel.onItemClicked(index, item)
        }
        binding.seekBarColorEditing.setOnSeekBarChangeListener(object : SeekBarChangeListener() {
            override fun onProgressChanged(seekbar: SeekBar?, progressValue: Int, fromUser: Boolean) {
                // Only user drags reach the view model, so resetting progress in code, as the
                // shape observer does, does not feed back a change.
                if (fromUser) {
                    spiralViewModel.onProgressChanged(progressValue)
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            spiralViewModel = ViewModelProvider(
                this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(it.application)
            ).get(SpiralViewModel::class.java)
        }

        binding.selectionView.setItemViewConfiguration(spiralViewModel.getItemViewConfiguration())
        activity?.let {
            bitmapSaver = BitmapSaver(it.applicationContext)
        }
        activity?.let {
            // 32 is the request code checked in onRequestPermissionsResult
            PermissionHelper.requestPermission(it, 32)
        }

        // Each stream pushes its latest state straight into the matching view; all observers are
        // tied to this fragment's lifecycle.
        spiralViewModel.spiralData.observe(this, Observer {
            binding.selectionView.setSpiralViewState(it)
        })
        spiralViewModel.categoryViewState.observe(this, Observer {
            binding.selectionView.setCategoryViewState(it)
        })
        spiralViewModel.selectedItemChangedEvent.observe(this, Observer { event ->
            binding.selectedItemChangedEvent = event
            binding.executePendingBindings()

            // The binding takes every event, but tracking and the selection view update run only
            // for an event not yet handled, so a re-delivered event is not logged twice.
            if (!event.isHandled()) {
                trackSelectedSpiral(event)
                binding.selectionView.onSelectedItemChanged(event)
            }
        })
        spiralViewModel.shapeLoadState.observe(this, Observer {
            // Each new shape starts with the seek bar at 0; this write is not from the user, so
            // the view model is not told.
            binding.seekBarColorEditing.progress = 0
            binding.spiralView.setShapeLoadResult(it.loadResult.result)
        })
        spiralViewModel.shapeColorState.observe(this, Observer {
            binding.spiralView.setShapeColorFilter(it.color)
        })

        // Copied to a local so the null and recycled checks hold for the value that is then
        // loaded.
        val currentBitmap = bitmap
        if (currentBitmap != null && !currentBitmap.isRecycled) {
            spiralViewModel.loadBitmap(currentBitmap)
        } else {
            onErrorCallback?.invoke(IllegalArgumentException("Given bitmap is null!!"))
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Leaves the screen when the request returns no results or the first result is not
            // granted; only the first result is checked.
            32 -> {
                if (grantResults.isNotEmpty()) {
                    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED).not()) {
                        activity?.onBackPressed()
                    }
                } else {
                    activity?.onBackPressed()
                }
                return
            }
            else -> {
            }
        }
    }

    override fun onDestroyView() {
        // A save still running reports to no view that is gone.
        saveDisposable?.dispose()
        super.onDestroyView()
    }


    ////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////

    fun setBitmap(bitmap: Bitmap?) {
        // A value set after onActivityCreated has run reaches neither the current view nor the
        // view model.
        this.bitmap = bitmap
    }

    fun setOnResultListener(listener: ((String) -> Unit)?) {
        onResultCallback = listener
    }

    fun setOnCloseListener(listener: (() -> Unit)?) {
        onCloseCallback = listener
    }

    fun setOnErrorListener(listener: ((Throwable) -> Unit)?) {
        onErrorCallback = listener
    }


    ////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////

    private fun saveBitmap() {
        // Ending the earlier save means only the latest click's result reaches the binding and
        // callbacks.
        saveDisposable?.let {
            if (it.isDisposed.not()) {
                it.dispose()
            }
        }

        val saver = bitmapSaver
        if (saver == null) {
            onErrorCallback?.invoke(RuntimeException("Bitmap saver can not be initialized"))
            return
        }

        // The result bitmap is taken on the main thread at click time; the save runs on the io
        // scheduler and its results come back on the main thread.
        saveDisposable = saver.save(binding.spiralView.getResultBitmap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                binding.spiralAction = SpiralAction(it)
                binding.executePendingBindings()

                // On success the saved file is handed to the media scanner and its path to the
                // host; on error the throwable goes to the error callback; any other result only
                // updates the binding.
                if (it.isSuccess()) {
                    activity?.let { fragmentActivity ->
                        val path = it.data!!.path!!
                        MediaScanner(fragmentActivity.applicationContext, File(path))
                    }
                    onResultCallback?.invoke(it.data?.path ?: "")
                } else if (it.isError()) {
                    onErrorCallback?.invoke(it.error)
                }
            })
    }

    /**
     * Logs the id of the shape at the selected index, or "Unknown Spiral Id" when there is no
     * event, the index is outside the items (getOrNull) or any link is null.
     */
    private fun trackCurrentSpiral() {
        Analytics.log(
            AnalyticsEvents.spiralShown(
                binding.selectedItemChangedEvent?.index?.let {
                    binding.selectedItemChangedEvent?.spiralData?.items?.getOrNull(it)?.shapeDataModel?.shape?.id
                } ?: "Unknown Spiral Id"
            )
        )
    }

    /**
     * Uses the same lookup and fallback as trackCurrentSpiral, but reads the event passed in
     * rather than the one held by the binding.
     */
    private fun trackSelectedSpiral(
        selectedItemChangedEvent: SelectedItemChangedEvent
    ) {
        Analytics.log(
            AnalyticsEvents.spiralSelected(
                selectedItemChangedEvent.spiralData?.items?.getOrNull(selectedItemChangedEvent.index)
                    ?.shapeDataModel?.shape?.id ?: "Unknown Spiral Id"
            )
        )
    }


}
