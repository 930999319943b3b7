/*
 * Shows shape items as square image cells. Each asset thumbnail is decoded when its cell is bound,
 * and the cell at selectedIndex gets a stroked frame. updateItems replaces the data and then
 * scrolls the attached RecyclerView to the selection. A click reports the cell's position at click
 * time together with its item. The RecyclerView reference is held only between attach and detach.
 */
package com.elvalia.imagespirallib.selection

import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elvalia.imagespirallib.model.Origin

/** The shape list: a thumbnail per shape, the selected one framed in the configured colour. */
class ItemViewAdapter(private var configuration: ItemViewConfiguration) :
    RecyclerView.Adapter<ItemViewAdapter.ItemHolder>() {

    class ItemHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    private var items: List<ItemViewState> = emptyList()
    /**
     * -1 means nothing is selected, so no cell gets a frame.
     */
    private var selectedIndex = -1
    private var recyclerView: RecyclerView? = null
    private var itemClickedListener: ((Int, ItemViewState) -> Unit)? = null

    fun setItemClickedListener(listener: (Int, ItemViewState) -> Unit) {
        itemClickedListener = listener
    }

    fun setConfiguration(configuration: ItemViewConfiguration) {
        this.configuration = configuration
        notifyDataSetChanged()
    }

    /**
     * Rebinds every cell with no diffing. An index outside the list leaves all cells unframed.
     */
    fun setSpiralViewState(items: List<ItemViewState>, selectedIndex: Int) {
        this.items = items
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    /** Sets the list and its selection, and brings the selected item to the centre. */
    fun updateItems(items: List<ItemViewState>, selectedIndex: Int, isSmooth: Boolean) {
        setSpiralViewState(items, selectedIndex)
        // Skips scrolling when the selection is outside the list, for example -1 for none.
        if (selectedIndex !in items.indices) return
        if (isSmooth) {
            // Before attach, or after detach, recyclerView is null and no scroll happens.
            recyclerView?.smoothScrollToPosition(selectedIndex)
        } else {
            recyclerView?.scrollToPosition(selectedIndex)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        // 64 dp in pixels. On a density-2.0 screen this is 128 px, and the padding below is 128 /
        // 10 = 12 px after integer division.
        val size = (64 * parent.resources.displayMetrics.density).toInt()
        val imageView = ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            val padding = size / 10
            setPadding(padding, padding, padding, padding)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val holder = ItemHolder(imageView)
        imageView.setOnClickListener {
            // The position is read at click time because items can move after binding. A holder
            // that is no longer bound reports -1, and the range check drops that click.
            val index = holder.adapterPosition
            if (index in items.indices) {
                itemClickedListener?.invoke(index, items[index])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val model = items[position].shapeDataModel
        val thumbnail = model.shape.thumbnail
        holder.imageView.setImageBitmap(
            if (model.origin == Origin.ASSET && thumbnail != null) {
                // Decoding happens on the thread that binds the cell. Other origins and a missing
                // thumbnail set null, so a recycled cell shows no earlier picture.
                holder.imageView.context.assets.open(thumbnail).use { BitmapFactory.decodeStream(it) }
            } else {
                null
            }
        )
        val style = configuration.itemStyle
        // Only a SolidColorStyle draws a frame. Every other cell gets a null background, which
        // removes a frame left on a recycled view.
        holder.imageView.background = if (position == selectedIndex && style is ItemStyle.SolidColorStyle) {
            // The stroke is half the padding, 6 px with 12 px padding, so the frame fits inside
            // the padding around the thumbnail.
            GradientDrawable().apply { setStroke(holder.imageView.paddingLeft / 2, style.color) }
        } else {
            null
        }
    }
}
