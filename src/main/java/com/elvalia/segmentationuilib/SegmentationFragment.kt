/*
 * Hosts a segmentation editor for one bitmap supplied by the host: the bitmap is segmented through
 * SegmentationViewModel, and tab views for spiral shapes, backgrounds, motion and blur push the
 * user's adjustments into the segmentation view. The spiral and background view models are built
 * on the segmentation view model's loader and the same mutable fragmentSavedState, and their
 * LiveData outputs are routed back into the tab views and the segmentation view. Results, errors,
 * exit requests and completion reach the host only through listener callbacks set from outside.
 * After recreation, state comes back from a parcelled saved state, a cached copy of the bitmap,
 * the mask file name and any crop fragment that was open. Call order matters: onCreate settles the
 * saved state and tab config, onCreateView and onViewCreated wire the views, and onActivityCreated
 * builds the view models, starts observing and starts segmentation.
 */
package com.elvalia.segmentationuilib

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.elvalia.aspectratiorecyclerviewlib.aspectratio.model.AspectRatio
import com.elvalia.common.extensions.disposeIfNeeded
import com.elvalia.common.extensions.visible
import com.elvalia.croppylib.ImageCropFragment
import com.elvalia.croppylib.data.CropRequest
import com.elvalia.deeplinklib.model.DeepLinkResult
import com.elvalia.imageloader.BitmapDecoder
import com.elvalia.imageloader.IntentImageLoader
import com.elvalia.segmentationuilib.databinding.LayoutSegmentationBinding
import com.elvalia.segmentationuilib.logger.BackgroundSegmentationLogger
import com.elvalia.segmentationuilib.logger.SegmentationModuleSettings
import com.elvalia.segmentationuilib.saver.ImageFileExtension
import com.elvalia.segmentationuilib.saver.ImageSaver
import com.elvalia.segmentationuilib.saver.SavedImage
import com.elvalia.segmentationuilib.util.onboarding.OnBoardType
import com.elvalia.segmentationuilib.views.background.BackgroundSelectionState
import com.elvalia.segmentationuilib.views.background.BackgroundViewModelFactory
import com.elvalia.segmentationuilib.views.background.ImageBackgroundViewModel
import com.elvalia.segmentationuilib.views.background.SelectedBackgroundEvent
import com.elvalia.segmentationuilib.views.background.state.BackgroundItemState
import com.elvalia.segmentationuilib.views.background.state.BackgroundLoadResultEvent
import com.elvalia.segmentationuilib.views.main.model.Origin
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState
import com.elvalia.segmentationuilib.views.spiral.ImageSpiralViewModel
import com.elvalia.segmentationuilib.views.spiral.SelectedSpiralEvent
import com.elvalia.segmentationuilib.views.spiral.SpiralItemState
import com.elvalia.segmentationuilib.views.spiral.SpiralViewModelFactory
import com.elvalia.segmentationuilib.views.spiral.state.SelectedSpiralItem
import com.elvalia.segmentationuilib.views.spiral.state.SpiralColorEvent
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResultEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The host passes the source image through setBitmap before onActivityCreated, where processBitmap
 * uses it. After recreation, onViewCreated decodes it from the cached file written by
 * saveMaskBitmap.
 */
class SegmentationFragment : Fragment() {

    /**
     * Path of the JPG copy of the source bitmap in the cache folder. It is set only when the save
     * in saveMaskBitmap succeeds, is parcelled in onSaveInstanceState, and is read back in
     * onViewCreated to rebuild the bitmap.
     */
    private var picturePath: String? = null

    private lateinit var backgroundViewModel: ImageBackgroundViewModel
    private lateinit var intentImageLoader: IntentImageLoader
    private lateinit var spiralViewModel: ImageSpiralViewModel

    private lateinit var binding: LayoutSegmentationBinding

    /**
     * Source image. processBitmap reports an error instead of segmenting when this is null or
     * recycled.
     */
    private var bitmap: Bitmap? = null

    /**
     * Called with false when the user closes without changes and with true when leaving would
     * discard changes.
     */
    private var exitListener: ((Boolean) -> Unit)? = null

    private var errorListener: ((Throwable) -> Unit)? = null
    private var resultListener: ((SegmentationResult) -> Unit)? = null
    private var completeListener: ((String) -> Unit)? = null

    private var segmentationViewModel: SegmentationViewModel? = null

    /**
     * Holds the long-lived touch-state and segmentation-state subscriptions until onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Shared by the cache save and the result-bitmap load. loadResultBitmap disposes it first, so
     * an unfinished cache save is cancelled when Apply starts.
     */
    private var saveDisposable: Disposable? = null

    /**
     * Runs the delayed install and removal of the key listener. onDestroy removes its pending
     * callbacks so neither task runs after destruction.
     */
    private val mainHandler = Handler()

    /**
     * "mask_" plus the current epoch milliseconds. onActivityCreated restores the saved name, so a
     * recreated fragment passes the same name to segmentation.
     */
    private var maskFileName: String = "mask_${System.currentTimeMillis()}"

    /**
     * Baseline for change detection through isEqual. It is built from default deep-link data, not
     * from the arguments, so any non-default deep-link state counts as a change from the start.
     */
    private var initialSavedState: SegmentationFragmentSavedState? = null
    /**
     * Edit state shared with the spiral and background view model factories. Tab changes, load
     * results and crop results update it, and onSaveInstanceState parcels it.
     */
    private var fragmentSavedState: SegmentationFragmentSavedState =
        SegmentationFragmentSavedState.default()

    /**
     * Non-null only while a crop flow is in progress. It is set back to null on result, cancel,
     * error or back press, so the next launchCropper builds a fresh instance.
     */
    private var cropFragment: ImageCropFragment? = null

    private var imageSaver: ImageSaver? = null

    /**
     * Set once a result or error has been delivered, or once the user closes with nothing changed.
     * From then on the back key falls through to default handling instead of asking to exit.
     */
    private var applied = false

    /**
     * 'tabConfig' param is used to decide included tabs on the module.
     */
    private var tabConfig: SegmentationTabConfig = SegmentationTabConfig.default()

    companion object {

        const val KEY_BUNDLE_DEEPLINK = "KEY_BUNDLE_DEEPLINK"
        const val KEY_BUNDLE_SEGMENTATION_TAB_CONFIG = "KEY_BUNDLE_SEGMENTATION_TAB_CONFIG"

        // Matched in onActivityResult to pick out the gallery picker result started by
        // openGalleryIfAllowed.
        private const val REQUEST_CODE_BACKGROUND_PICKER = 1967

        private const val KEY_FRAGMENT_SAVED_STATE = "KEY_FRAGMENT_SAVED_STATE"
        private const val KEY_PICTURE_PATH = "KEY_PICTURE_PATH"
        private const val KEY_IMAGE_CROP_FRAGMENT = "KEY_IMAGE_CROP_FRAGMENT"
        private const val KEY_MASK_BITMAP_FILE_KEY = "KEY_MASK_BITMAP_FILE_KEY"

        /**
         * Creates new SegmentationFragment instance with given arguments.
         * @param segmentationTabConfig config param for which tabs will be used.
         * @param segmentationDeepLinkData deep link data for the initial state; a default one is used when null.
         */
        fun newInstance(
            segmentationTabConfig: SegmentationTabConfig,
            segmentationDeepLinkData: DeepLinkResult.SegmentationDeepLinkData?
        ): SegmentationFragment {
            // A null deep link is replaced with a default one, so onCreate always finds a
            // parcelable under KEY_BUNDLE_DEEPLINK on first creation.
            val fragment = SegmentationFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(
                    KEY_BUNDLE_DEEPLINK,
                    segmentationDeepLinkData ?: DeepLinkResult.SegmentationDeepLinkData()
                )
                putSerializable(KEY_BUNDLE_SEGMENTATION_TAB_CONFIG, segmentationTabConfig)
            }
            return fragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_PICTURE_PATH, picturePath)
        outState.putString(KEY_MASK_BITMAP_FILE_KEY, maskFileName)
        outState.putParcelable(KEY_FRAGMENT_SAVED_STATE, fragmentSavedState)

        // putFragment stores a reference in the bundle only for an attached crop fragment.
        // onActivityCreated reads it back under the same key.
        if (cropFragment?.isAdded == true && activity != null) {
            activity!!.supportFragmentManager.putFragment(
                outState,
                KEY_IMAGE_CROP_FRAGMENT,
                cropFragment!!
            )
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored saved state wins over the arguments, so the deep link shapes only the first
        // creation. A missing parcel falls back to the default state.
        fragmentSavedState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable<SegmentationFragmentSavedState>(KEY_FRAGMENT_SAVED_STATE)
                ?: SegmentationFragmentSavedState.default()
        } else {
            SegmentationFragmentSavedState.newSegmentationFragmentSavedState(
                arguments?.getParcelable<DeepLinkResult.SegmentationDeepLinkData>(KEY_BUNDLE_DEEPLINK)
                    ?: DeepLinkResult.SegmentationDeepLinkData()
            )
        }

        // Compared against fragmentSavedState by onCloseClick and the back-key listener.
        initialSavedState =
            SegmentationFragmentSavedState.newSegmentationFragmentSavedState(DeepLinkResult.SegmentationDeepLinkData())

        // A missing or null argument falls back to the default tab config.
        tabConfig = arguments?.getSerializable(KEY_BUNDLE_SEGMENTATION_TAB_CONFIG) as SegmentationTabConfig?
            ?: SegmentationTabConfig.default()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Not attached to the container here, because the framework adds the returned root itself.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.fragment_segmentation,
            container,
            false
        )

        // Opens on the tab stored in the saved state, so a restored or deep-linked tab is shown
        // first.
        binding.segmentationTabContainer.setupInitialSegmentationTab(fragmentSavedState.getCurrentSegmentationType())

        // The root must hold focus to receive the back key events handled by installKeyListener.
        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()

        installKeyListenerDelayed()

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts with a null result, so isSegmenting is not true and the item click listeners
        // accept clicks.
        binding.layoutSegmentationState = LayoutSegmentationState(null)
        binding.segmentationTabState = SegmentationTabState(fragmentSavedState.getCurrentSegmentationType())
        binding.loadingAreaState = LoadingAreaState.empty()

        // The bitmap set through setBitmap is not parcelled, so after recreation it is decoded
        // from the cached copy. If the cache save had not finished, the path is null or empty, the
        // bitmap stays null and processBitmap reports an error.
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getString(KEY_PICTURE_PATH)
            if (!picturePath.isNullOrEmpty()) {
                bitmap = BitmapFactory.decodeFile(picturePath)
            }
        }

        // initializeSegmentationView runs last, after the bitmap may have been restored above, so
        // the view receives the restored image.
        initializeTabListener()
        initializeSpiralView()
        initializeBackgroundView()
        initializeMotionView()
        initializeBlurView()
        initializeViewState()
        initializeSegmentationView()

        // Touch and idle states from the segmentation view are handled on the main thread by the
        // tab container.
        disposables.add(
            binding.segmentationView.touchingObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { segmentationViewTouchingState ->
                    handleTouchingState(segmentationViewTouchingState)
                }
        )

        binding.acceptButton.setOnClickListener { view ->
            onApplyClick(view)
        }

        binding.saveButton.setOnClickListener {
            onSaveClick(it)
        }

        binding.cancelButton.setOnClickListener {
            onCloseClick(it)
        }
    }

    private fun initializeSegmentationView() {
        binding.segmentationView.setBitmap(bitmap)
        // Reapplies the last edited item from the saved state onto the freshly bound bitmap.
        binding.segmentationView.restoreLastEditionItem(fragmentSavedState)

        // Mirrors background saturation changes made inside the segmentation view onto the
        // background selection control.
        binding.segmentationView.setBackgroundSaturationChangeListener {
            binding.segmentationTabContainer.backgroundSelectionView.updateBackgroundSaturation(it)
        }
    }

    private fun initializeSpiralView() {
        // Clicks are ignored while a result bitmap is loading. Otherwise the shape id is logged
        // and the view model updates the selection, which returns through the LiveData observed in
        // observeSpiralViewModel.
        binding.segmentationTabContainer.spiralSelectionView.setItemViewClickListener { position, itemViewState ->
            if (binding.layoutSegmentationState?.isSegmenting == true) return@setItemViewClickListener

            BackgroundSegmentationLogger.logSpiralUseScene(itemViewState.data.shape.shapeId.toString())
            spiralViewModel.changeSelectedSpiralItem(position, itemViewState)
        }

        binding.segmentationTabContainer.spiralSelectionView.setHueProgressListener {
            spiralViewModel.onHueChange(it)
        }

        binding.segmentationTabContainer.spiralSelectionView.setSpiralSaturationProgressListener {
            binding.segmentationView.setShapeSaturation(it)
        }
    }

    /**
     * Reads spiralViewModel, so it may run only after initializeViewModels, as onActivityCreated
     * does.
     */
    private fun initializeSpiralViewConfiguration() {
        binding.segmentationTabContainer.spiralSelectionView.setItemViewConfiguration(spiralViewModel.itemViewConfiguration)
    }

    private fun initializeViewState() {
        val viewState = SegmentationViewState(tabConfig, fragmentSavedState.getCurrentSegmentationType())
        binding.segmentationTabContainer.setInitialViewState(viewState)
    }

    private fun initializeMotionView() {
        binding.segmentationTabContainer.motionControllerView.setDensityProgressListener {
            binding.segmentationView.setShapeDensity(it)
        }
        binding.segmentationTabContainer.motionControllerView.setAlphaProgressListener {
            binding.segmentationView.setFishEyeAlpha(it)
        }
    }

    private fun initializeBlurView() {
        binding.segmentationTabContainer.blurControllerView.setBlurProgressListener {
            binding.segmentationView.onBlurProgressChangeInternal(it, false)
        }

        // The initial blur level is set only when the saved state marks intelli scissors as
        // applied.
        if (fragmentSavedState.isIntelliScissorsApplied) {
            binding.segmentationTabContainer.blurControllerView.setInitialBlurLevel()
        }
    }

    private fun initializeBackgroundView() {
        binding.segmentationTabContainer.backgroundSelectionView.setItemViewClickListener { position, itemViewState ->
            if (binding.layoutSegmentationState?.isSegmenting == true) return@setItemViewClickListener

            BackgroundSegmentationLogger.logBackgroundUseScene(
                itemViewState.putBitmapItem.background.backgroundId.toString()
            )
            // Choosing a new background resets blur progress before the view model changes the
            // selection.
            binding.segmentationTabContainer.blurControllerView.resetBlurProgress()
            backgroundViewModel.changeSelectedBackgroundItem(position, itemViewState)
        }

        binding.segmentationTabContainer.backgroundSelectionView.setBackgroundSaturationProgressListener {
            binding.segmentationView.setBackgroundSaturation(it)
        }
    }

    private fun initializeBackgroundItemConfiguration() {
        binding.segmentationTabContainer.backgroundSelectionView.setItemViewConfiguration(backgroundViewModel.itemViewConfiguration)
    }

    private fun initializeTabListener() {
        // A tab change is pushed to the view model, the saved state, the segmentation view and the
        // tab binding. executePendingBindings applies the binding at once. The motion tooltip
        // appears only when the view model asks for it and the new tab is MOTION.
        binding.segmentationTabContainer.setCurrentSegmentationTypeChangeListener { currentSegmentationType ->
            BackgroundSegmentationLogger.logSelectSegmentTab(currentSegmentationType.toString())
            segmentationViewModel?.setCurrentSegmentationType(currentSegmentationType)

            fragmentSavedState.setCurrentSegmentationType(currentSegmentationType)
            binding.segmentationView.setCurrentSegmentationType(currentSegmentationType)
            binding.tooltipView.hideTooltip()
            binding.segmentationTabState = SegmentationTabState(currentSegmentationType)
            binding.executePendingBindings()

            if (segmentationViewModel?.showMotionToolTip == true &&
                currentSegmentationType == SegmentationType.MOTION
            ) {
                binding.tooltipView.showTooltip(OnBoardType.MOTION)
            }
        }

        // Reselecting a tab only resyncs the segmentation view and saved state, with no logging,
        // tooltip or binding update.
        binding.segmentationTabContainer.setCurrentSegmentationTypeReselectListener { currentSegmentationType ->
            binding.segmentationView.setCurrentSegmentationType(currentSegmentationType)
            fragmentSavedState.setCurrentSegmentationType(currentSegmentationType)
        }
    }

    private fun processBitmap() {
        // A missing or recycled bitmap ends the session with an error and marks it applied, so
        // back handling no longer intercepts. Otherwise segmentation runs and writes its mask
        // under maskFileName.
        if (bitmap == null || bitmap!!.isRecycled) {
            applied = true
            errorListener?.invoke(IllegalArgumentException("Given bitmap is null!!"))
        } else {
            segmentationViewModel?.applySegmentationOnBitmap(bitmap!!, maskFileName)
        }
    }

    fun resetSelectionView() {
        binding.segmentationTabContainer.resetSelection()
    }

    private fun initializeViewModels() {
        // The view model factories need the application, so nothing is built while detached.
        val activity = getActivity() ?: return

        // Scoped to this fragment, so it survives configuration changes. It starts on the saved
        // tab's segmentation type.
        segmentationViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
        ).get(SegmentationViewModel::class.java).also {
            it.setCurrentSegmentationType(fragmentSavedState.getCurrentSegmentationType())
        }

        // Built after segmentationViewModel because it shares that view model's loader and the
        // same fragmentSavedState object.
        spiralViewModel =
            ViewModelProvider(
                this,
                SpiralViewModelFactory(
                    segmentationViewModel!!.getSegmentationLoader(),
                    fragmentSavedState,
                    activity.application
                )
            ).get(ImageSpiralViewModel::class.java)

        // Uses the same loader and saved state as the spiral view model, so both view models see
        // one edit state.
        backgroundViewModel =
            ViewModelProvider(
                this,
                BackgroundViewModelFactory(
                    segmentationViewModel!!.getSegmentationLoader(),
                    fragmentSavedState,
                    activity.application
                )
            ).get(ImageBackgroundViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // Keeps the first creation's mask name. The fresh timestamp name is used only when the
            // bundle lacks one.
            maskFileName = savedInstanceState.getString(KEY_MASK_BITMAP_FILE_KEY) ?: maskFileName

            val fragmentCrop =
                activity?.supportFragmentManager?.getFragment(savedInstanceState, KEY_IMAGE_CROP_FRAGMENT)
            // A crop fragment that was open before recreation exists again here. launchCropper,
            // finding cropFragment non-null, skips creating one and only rebinds its listeners,
            // adding it only if it is not attached.
            if (fragmentCrop != null) {
                cropFragment = fragmentCrop as ImageCropFragment
                launchCropper(BitmapDecoder.decodeBitmap(fragmentSavedState.getImageUri(), 1200))
            }
        }

        // Once the picked image is loaded, loadIntentImage stores its uri and opens the cropper.
        intentImageLoader = IntentImageLoader(requireContext()).also { loader ->
            loader.success = {
                loadIntentImage()
            }
        }

        // Order matters: the view models must exist before configuration and observation, and
        // observers are registered before processBitmap, so segmentation state changes are caught.
        initializeViewModels()
        initializeSpiralViewConfiguration()
        initializeBackgroundItemConfiguration()
        observeSpiralViewModel()
        observeBackgroundViewModel()
        observeSegmentationViewModel()
        processBitmap()

        // Created after processBitmap; saveMaskBitmap below depends on it.
        activity?.let {
            imageSaver = ImageSaver(it.applicationContext)
        }

        // The cache copy is written only on first creation. After recreation the path restored in
        // onViewCreated is reused.
        if (savedInstanceState == null) {
            saveMaskBitmap()
        }
    }

    /**
     * Writes the source bitmap to the cache folder as JPG and keeps its path for recreation.
     * Failures are ignored, leaving picturePath null. Without an imageSaver nothing is written and
     * saveDisposable stays null.
     */
    private fun saveMaskBitmap() {
        saveDisposable = imageSaver
            ?.saveBitmapToCacheFolder(bitmap, ImageFileExtension.JPG)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    handlePictureResult(it)
                },
                {
                    //Ignored.
                }
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful gallery result with data is forwarded to the loader, whose success
        // callback calls loadIntentImage.
        if (requestCode == REQUEST_CODE_BACKGROUND_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            intentImageLoader.onActivityResult(data)
        }
    }

    override fun onDestroy() {
        disposables.disposeIfNeeded()
        saveDisposable.disposeIfNeeded()
        // Passing null removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding removes the key listener and showing restores focus and reinstalls it. Both go
        // through mainHandler with the same delay, so they run in the order they were posted.
        if (hidden) {
            clearKeyListenerDelayed()
        } else {
            binding.root.isFocusableInTouchMode = true
            binding.root.requestFocus()
            installKeyListenerDelayed()
        }
    }

    private fun installKeyListenerDelayed() {
        // Runs 300 ms later on the handler's thread rather than immediately.
        mainHandler.postDelayed({
            installKeyListener()
        }, 300)
    }

    private fun clearKeyListenerDelayed() {
        mainHandler.postDelayed({
            clearKeyListener()
        }, 300)
    }

    private fun onApplyClick(view: View) {
        // The action state may stop the apply, for example to handle the action itself. With no
        // action state the apply goes ahead.
        val shouldStop = binding.actionState?.handleApplyClick(view.context) ?: false

        if (shouldStop) return

        trackSegmentationSettings()
        loadResultBitmap()
    }

    private fun loadIntentImage() {
        // The saved uri is updated even when the loader has none. The cropper opens only for a
        // non-null uri.
        fragmentSavedState.setImageUri(intentImageLoader.imageUri)
        intentImageLoader.imageUri?.let { safeUri ->
            launchCropper(BitmapDecoder.decodeBitmap(safeUri, 1200))
        }
    }

    private fun popFragment() {
        // Pops the top back-stack entry, here the crop fragment. Exceptions are swallowed, and
        // focus returns to the root so the key listener keeps receiving back presses.
        try {
            activity?.supportFragmentManager?.popBackStackImmediate()
        } catch (ex: Exception) {
            // Ignored.
        }
        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()
    }

    private fun launchCropper(bitmap: Bitmap?) {
        // A new cropper is built only when none exists. Its ratio list holds a single entry,
        // ASPECT_INS_1_1, and the bitmap is shown only at creation.
        if (cropFragment == null) {
            val ratios = AspectRatio.values().filter {
                it == AspectRatio.ASPECT_INS_1_1
            }

            cropFragment = ImageCropFragment.newInstance(
                CropRequest(allowRotate = true, ratios = ratios, cropOriginal = false, useCache = true)
            )
            cropFragment?.showImage(bitmap)
        }

        // Listeners are set on every call, so a crop fragment restored after recreation is
        // reconnected to this instance. Each outcome pops the cropper and clears cropFragment. A
        // result also saves the cropped uri and gives the cropped bitmap to the background view
        // model as foreground.
        cropFragment?.let {
            it.setResultListener { result ->
                fragmentSavedState.setCroppedImageUri(result.imageUri)

                popFragment()

                backgroundViewModel.addCroppedImageToForeground(result.croppedBitmap)
                cropFragment = null
            }
            it.setCancelListener {
                popFragment()
                cropFragment = null
            }
            it.setErrorListener {
                popFragment()
                cropFragment = null
            }
        }

        // Added with a back-stack entry, so popFragment and the back key can remove it.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (cropFragment?.isAdded?.not() == true) {
            requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .add(R.id.croppy_container, cropFragment!!)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }

    private fun observeSpiralViewModel() {
        // All observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        spiralViewModel.selectedSpiralEventLiveData.observe(viewLifecycleOwner) {
            handleSpiralSelectionChange(it)
        }

        spiralViewModel.spiralItemStateLiveData.observe(viewLifecycleOwner) {
            handleSpiralItemChange(it)
        }

        spiralViewModel.selectedSpiralItemLiveData.observe(viewLifecycleOwner) {
            handleSpiralItemSelected(it)
        }

        spiralViewModel.spiralItemLoadResultLiveData.observe(viewLifecycleOwner) {
            handleShapeLoadResult(it)
        }

        spiralViewModel.spiralColorChangedIntLiveData.observe(viewLifecycleOwner) {
            handleShapeColorFilter(it)
        }
    }

    private fun observeBackgroundViewModel() {
        backgroundViewModel.backgroundItemStateLiveData.observe(viewLifecycleOwner) {
            handleBackgroundSelection(it)
        }

        backgroundViewModel.selectedBackgroundEventLiveData.observe(viewLifecycleOwner) {
            handleBackgroundSelectionChange(it)
        }

        backgroundViewModel.selectedBackgroundItemLiveData.observe(viewLifecycleOwner) {
            handleBackgroundItemChange(it)
        }

        backgroundViewModel.backgroundItemLoadResultLiveData.observe(viewLifecycleOwner) {
            handleBackgroundLoadResult(it)
        }

        backgroundViewModel.backgroundEventLiveData.observe(viewLifecycleOwner) {
            openGalleryIfAllowed(backgroundViewModel, it)
        }
    }

    private fun observeSegmentationViewModel() {
        // The !! relies on initializeViewModels having built the view model, which needs an
        // attached activity.
        segmentationViewModel!!.segmentationStateLiveData.observe(
            viewLifecycleOwner
        ) {
            handleViewState(it)
        }

        // Loader state is delivered on the main thread, where it drives the loading area and the
        // motion tooltip.
        disposables.add(
            segmentationViewModel!!.getSegmentationLoader().segmentationStateSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    handleSegmentationDataState(it)
                }
        )
    }

    private fun handleBitmapResult(segmentationBitmapResult: SegmentationBitmapResult<Bitmap>) {
        // Marked applied for every emission, including ones that are neither success nor error,
        // which reach no listener.
        applied = true
        if (segmentationBitmapResult.isSuccess) {
            // The result carries the bitmap data and null as its second argument.
            resultListener?.invoke(
                SegmentationResult(segmentationBitmapResult.data, null)
            )
        } else if (segmentationBitmapResult.isError) {
            errorListener?.invoke(segmentationBitmapResult.error)
        }
    }

    private fun trackSegmentationSettings() {
        // Reads the current selections and control values at apply time and logs them as one
        // settings object.
        val shapeName = spiralViewModel.getSelectedShapeName()
        val backgroundName = backgroundViewModel.getSelectedBackgroundName()

        val motionDensity = binding.segmentationTabContainer.motionControllerView.currentMotionDensity
        val motionAlpha = binding.segmentationTabContainer.motionControllerView.currentMotionAlpha
        val blurLevel = binding.segmentationTabContainer.blurControllerView.currentBlurLevel
        val spiralSaturation = binding.segmentationTabContainer.spiralSelectionView.currentSpiralSaturation
        val backgroundSaturation = binding.segmentationTabContainer.backgroundSelectionView.currentBackgroundSaturation

        val settings = SegmentationModuleSettings(
            selectedSpiral = shapeName,
            selectedBackground = backgroundName,
            motionDensity = motionDensity,
            motionAlpha = motionAlpha,
            blurLevel = blurLevel,
            spiralSaturation = spiralSaturation,
            backgroundSaturation = backgroundSaturation
        )
        BackgroundSegmentationLogger.logModuleSettings(settings)
    }

    private fun handleResultError(throwable: Throwable) {
        applied = true
        errorListener?.invoke(throwable)
    }

    private fun handleTouchingState(segmentationViewTouchingState: SegmentationViewTouchingState?) {
        // A null state is ignored.
        when (segmentationViewTouchingState) {
            SegmentationViewTouchingState.TOUCH -> binding.segmentationTabContainer.onTouch()
            SegmentationViewTouchingState.IDLE -> binding.segmentationTabContainer.onIdle()
            else -> Unit
        }
    }

    private fun onSaveClick(view: View) {
        // Passes an empty string when there is no action state or completeText.
        completeListener?.invoke(binding.actionState?.completeText ?: "")
    }

    private fun onCloseClick(view: View) {
        // With nothing changed the session ends quietly as applied. With changes only the exit
        // request is sent and applied stays as it was, so a later back press still asks.
        if (fragmentSavedState.isEqual(initialSavedState)) {
            applied = true
            exitListener?.invoke(false)
        } else {
            exitListener?.invoke(true)
        }
    }

    private fun handlePictureResult(fileResult: SegmentationBitmapResult<SavedImage>) {
        if (fileResult.isSuccess) {
            // Failed saves leave the previous path unchanged.
            picturePath = fileResult.data?.filePath
        }
    }

    private fun handleBackgroundSelection(backgroundListState: BackgroundSelectionState) {
        binding.segmentationTabContainer.backgroundSelectionView.setSelectionState(backgroundListState)
    }

    private fun handleBackgroundSelectionChange(selectedBackgroundEvent: SelectedBackgroundEvent) {
        binding.segmentationTabContainer.backgroundSelectionView.processSelectedBackgroundItem(selectedBackgroundEvent)
    }

    private fun handleBackgroundItemChange(backgroundItemState: BackgroundItemState) {
        binding.segmentationTabContainer.backgroundSelectionView.setIdleItemStateInternal(backgroundItemState)

        // The pro flag is true when either the background or the spiral view model has a pro item
        // selected.
        segmentationViewModel?.processFreeFeature(
            backgroundItemState.backgroundId,
            backgroundViewModel.isProItemSelected() || spiralViewModel.isProItemSelected()
        )
    }

    private fun handleBackgroundLoadResult(
        loadResultEvent: BackgroundLoadResultEvent
    ) {
        // A null load result stores a null background id in the saved state.
        binding.segmentationView.setBackgroundLoadResult(loadResultEvent.data.loadResult)
        fragmentSavedState.setBackgroundId(loadResultEvent.data.loadResult?.backgroundItem?.backgroundId)
        // The background tooltip appears for any origin other than NONE.
        if (loadResultEvent.data.payload.origin != Origin.NONE) {
            binding.tooltipView.showTooltip(OnBoardType.BACKGROUND)
        }
    }

    private fun handleViewState(viewState: SegmentationActionState?) {
        binding.actionState = viewState
        binding.executePendingBindings()
    }

    private fun handleSegmentationDataState(dataState: SegmentationDataState?) {
        // The loading area follows every loader state. The motion tooltip appears on success only
        // when fish-eye is applied to the bitmap.
        binding.loadingAreaState = LoadingAreaState(dataState)
        binding.executePendingBindings()
        if (dataState is SegmentationDataState.Success &&
            binding.segmentationTabContainer.isFishEyeAppliedToBitmap()
        ) {
            binding.tooltipView.showTooltip(OnBoardType.MOTION)
        }
    }

    private fun handleShapeLoadResult(loadResultEvent: SpiralLoadResultEvent) {
        binding.segmentationView.setShapeLoadResult(loadResultEvent.data.loadResult)
        // A null load result stores a null shape id in the saved state.
        fragmentSavedState.setShapeId(loadResultEvent.data.loadResult?.shape?.shapeId)
    }

    private fun handleSpiralItemChange(spiralItemState: SpiralItemState) {
        binding.segmentationTabContainer.spiralSelectionView.setSpiralItemState(spiralItemState)
    }

    private fun handleSpiralSelectionChange(selectedSpiralEvent: SelectedSpiralEvent) {
        binding.segmentationTabContainer.spiralSelectionView.setSelectedSpiralEvent(selectedSpiralEvent)
    }

    private fun handleSpiralItemSelected(selectedSpiralItem: SelectedSpiralItem) {
        binding.segmentationTabContainer.spiralSelectionView.processSelectedSpiralItem(selectedSpiralItem)

        // The same combined pro check as handleBackgroundItemChange, keyed by the selected shape
        // id.
        segmentationViewModel?.processFreeFeature(
            selectedSpiralItem.getShapeId(),
            backgroundViewModel.isProItemSelected() || spiralViewModel.isProItemSelected()
        )
    }

    private fun handleShapeColorFilter(colorEvent: SpiralColorEvent) {
        binding.segmentationView.setShapeColorFilter(colorEvent.colorFilter)
    }

    fun setCompleteListener(listener: ((String) -> Unit)?) {
        this.completeListener = listener
    }

    fun setResultListener(listener: ((SegmentationResult) -> Unit)?) {
        this.resultListener = listener
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    fun setExitListener(listener: ((Boolean) -> Unit)?) {
        this.exitListener = listener
    }

    fun setErrorListener(errorListener: ((Throwable) -> Unit)?) {
        this.errorListener = errorListener
    }

    private fun openGalleryIfAllowed(
        vm: ImageBackgroundViewModel,
        allowed: Boolean?
    ) {
        // Only an explicit true opens the picker. A null or false event is ignored.
        if (allowed == true) {
            val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, REQUEST_CODE_BACKGROUND_PICKER)

            // Consuming the event keeps a re-observed LiveData value from opening the picker
            // again.
            vm.consumeBackgroundEvent()
        }
    }

    private fun clearKeyListener() {
        binding.root.setOnKeyListener(null)
    }

    // Back key closes the cropper or the edit mode first, then asks before leaving unsaved changes.
    private fun installKeyListener() {
        binding.root.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // First priority: an open cropper is closed and the press consumed.
                if (cropFragment?.isAdded == true) {
                    popFragment()
                    cropFragment = null
                    return@setOnKeyListener true
                } else if (binding.segmentationTabContainer.isEditMode()) {
                    binding.segmentationTabContainer.exitEditMode()
                    return@setOnKeyListener true
                } else if (applied || fragmentSavedState.isEqual(initialSavedState)) {
                    return@setOnKeyListener false
                } else {
                    // The back press is consumed whether or not an exit listener is set.
                    exitListener?.invoke(true)
                    return@setOnKeyListener true
                }
            }
            // ACTION_UP of the back key and all other keys are not handled here.
            return@setOnKeyListener false
        }
    }

    private fun loadResultBitmap() {
        // Cancels any unfinished cache save, which shares this disposable, before the result
        // subscription replaces it.
        saveDisposable.disposeIfNeeded()

        // A loading result makes isSegmenting apply, so spiral and background clicks are ignored
        // until the result arrives.
        binding.layoutSegmentationState = LayoutSegmentationState(SegmentationBitmapResult.loading(null))
        binding.executePendingBindings()

        binding.layoutMainLoading.visible()

        // A success or error result goes to handleBitmapResult. A stream failure goes to
        // handleResultError. Either path marks the session applied.
        saveDisposable = binding.segmentationView.resultBitmapObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    handleBitmapResult(it)
                }, {
                    handleResultError(it)
                }
            )
    }
}
