/*
 * Holds the segmentation editor's restorable choices and writes them to a Parcel so they survive
 * recreation. The choices are the tab type, the intelli-scissors flag, the background and shape
 * ids, and the picked and cropped image URIs. Instances come from deep link data through the
 * companion or from a Parcel through CREATOR, and the setters change them afterwards. isEqual
 * compares the six fields one by one, since the class is not a data class.
 */
package com.elvalia.segmentationuilib

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.elvalia.deeplinklib.model.DeepLinkResult

/** The editor's choices that survive recreation: tab, background, shape and the picked and cropped pictures. */
class SegmentationFragmentSavedState private constructor(
    private var currentSegmentationType: SegmentationType,
    val isIntelliScissorsApplied: Boolean,
    private var backgroundId: Int?,
    private var shapeId: Int?,
    private var imageUri: Uri?,
    private var croppedImageUri: Uri?
) : Parcelable {

    fun getCurrentSegmentationType() = currentSegmentationType
    fun setCurrentSegmentationType(type: SegmentationType) { currentSegmentationType = type }
    fun getBackgroundId() = backgroundId
    fun setBackgroundId(id: Int?) { backgroundId = id }
    fun getShapeId() = shapeId
    fun setShapeId(id: Int?) { shapeId = id }
    fun getImageUri() = imageUri
    fun setImageUri(uri: Uri?) { imageUri = uri }
    fun getCroppedImageUri() = croppedImageUri
    fun setCroppedImageUri(uri: Uri?) { croppedImageUri = uri }

    /**
     * A null other gives false. Ids and URIs that are both null count as equal.
     */
    fun isEqual(other: SegmentationFragmentSavedState?) = other != null &&
        currentSegmentationType == other.currentSegmentationType &&
        isIntelliScissorsApplied == other.isIntelliScissorsApplied &&
        backgroundId == other.backgroundId && shapeId == other.shapeId &&
        imageUri == other.imageUri && croppedImageUri == other.croppedImageUri

    /**
     * The write order must match the read order in createFromParcel field for field. A new field
     * has to go in the same place in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The enum is stored by name. A name that no longer matches a constant makes valueOf throw
        // when the parcel is read.
        dest.writeString(currentSegmentationType.name)
        dest.writeInt(if (isIntelliScissorsApplied) 1 else 0)
        // writeValue keeps a null id distinct from every Int, which writeInt could not do.
        dest.writeValue(backgroundId)
        dest.writeValue(shapeId)
        dest.writeParcelable(imageUri, flags)
        dest.writeParcelable(croppedImageUri, flags)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * Both factories start with no picked or cropped picture; the setters fill those in later.
         */
        fun default() = newSegmentationFragmentSavedState(DeepLinkResult.SegmentationDeepLinkData())

        /** The deep link's type (the first tab when it names none) and items. */
        fun newSegmentationFragmentSavedState(data: DeepLinkResult.SegmentationDeepLinkData) =
            SegmentationFragmentSavedState(
                data.segmentationType?.let { SegmentationType.valueOf(it) } ?: SegmentationType.values()[0],
                data.intelliScissorsApplied, data.backgroundId, data.shapeId, null, null
            )

        @JvmField
        val CREATOR = object : Parcelable.Creator<SegmentationFragmentSavedState> {
            // Reads in the same order as writeToParcel. readString is asserted non-null because
            // writeToParcel always writes the type's name.
            override fun createFromParcel(source: Parcel) = SegmentationFragmentSavedState(
                SegmentationType.valueOf(source.readString()!!), source.readInt() == 1,
                source.readValue(null) as Int?, source.readValue(null) as Int?,
                source.readParcelable(Uri::class.java.classLoader), source.readParcelable(Uri::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<SegmentationFragmentSavedState>(size)
        }
    }
}
