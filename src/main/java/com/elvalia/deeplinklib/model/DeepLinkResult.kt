package com.elvalia.deeplinklib.model

import android.os.Parcel
import android.os.Parcelable

/** What a deep link opens with. */
sealed class DeepLinkResult {

    /**
     * The segmentation editor's start: the tab's type name, the background and shape ids (null: none) and whether
     * intelli-scissors were applied to the picture. The default has none of them.
     */
    class SegmentationDeepLinkData @JvmOverloads constructor(
        val segmentationType: String? = null,
        val backgroundId: Int? = null,
        val shapeId: Int? = null,
        val intelliScissorsApplied: Boolean = false
    ) : DeepLinkResult(), Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(segmentationType)
            dest.writeValue(backgroundId)
            dest.writeValue(shapeId)
            dest.writeInt(if (intelliScissorsApplied) 1 else 0)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SegmentationDeepLinkData> {
                override fun createFromParcel(source: Parcel) = SegmentationDeepLinkData(
                    source.readString(), source.readValue(null) as Int?, source.readValue(null) as Int?, source.readInt() == 1
                )

                override fun newArray(size: Int) = arrayOfNulls<SegmentationDeepLinkData>(size)
            }
        }
    }
}
