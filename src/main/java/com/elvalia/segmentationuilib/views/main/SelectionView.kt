/*
 * Builds a horizontal RecyclerView of coloured cells above a hidden slider panel, which subclasses
 * fill through editPanel and addSeekBar. Subclasses pass the cells in with setCells and move the
 * highlight with select. Both rebind every cell, so the stroke follows selectedIndex. A tap on a
 * cell only reports its position to onCellClick; the highlight moves only when the owner calls
 * select or setCells back.
 */
package com.elvalia.segmentationuilib.views.main

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvalia.segmentationuilib.views.main.model.ItemViewConfiguration

/** Adds a slider that reports each change of its progress. */
fun LinearLayout.addSeekBar(max: Int, progress: Int, onChange: (Int) -> Unit): SeekBar = SeekBar(context).also {
    // max is set before progress because SeekBar clamps progress to its current max. The listener
    // is attached afterwards, so the starting value is not reported.
    it.max = max
    it.progress = progress
    it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // fromUser is ignored, so a setProgress from code that changes the value also reaches
        // onChange, as BlurControllerView.resetBlurProgress does.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
    addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}

/**
 * A row of items (a coloured cell each, pro items marked) over an edit panel of sliders. The edit panel shows
 * for a picked item: that is the edit mode, which exitEditMode closes.
 */
open class SelectionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    class Cell(val label: String, val color: Int, val isPro: Boolean)

    /**
     * Protected so that subclasses can add their sliders to it. It starts hidden, which means the
     * view starts outside edit mode.
     */
    protected val editPanel = LinearLayout(context).apply { orientation = VERTICAL; visibility = GONE }
    protected var onCellClick: ((Int) -> Unit)? = null

    private val recyclerView = RecyclerView(context)
    private var cells = listOf<Cell>()
    /**
     * -1 means no item is picked, and then no cell gets the stroke.
     */
    private var selectedIndex = -1
    private var configuration = ItemViewConfiguration(Color.WHITE)

    init {
        orientation = VERTICAL
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = Adapter()
        addView(recyclerView)
        addView(editPanel)
    }

    val isEditMode get() = editPanel.visibility == VISIBLE

    /**
     * Hides the panel only; the picked item keeps its stroke.
     */
    fun exitEditMode() {
        editPanel.visibility = GONE
    }

    /** No item picked and the edit panel closed. */
    fun resetSelection() {
        exitEditMode()
        select(-1)
    }

    fun setItemViewConfiguration(configuration: ItemViewConfiguration) {
        this.configuration = configuration
        // Rebinds all cells so the new stroke colour shows at once.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    protected fun setCells(cells: List<Cell>, selectedIndex: Int) {
        this.cells = cells
        select(selectedIndex)
    }

    protected fun select(index: Int) {
        selectedIndex = index
        // Rebinding every cell also clears the stroke of the item picked before. Scrolling is
        // skipped for -1, which is not a position.
        recyclerView.adapter?.notifyDataSetChanged()
        if (index >= 0) recyclerView.scrollToPosition(index)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = cells.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 56 dp converted to pixels; the gap after each cell is an eighth of that, 7 dp.
            val size = (56 * resources.displayMetrics.density).toInt()
            val cell = TextView(parent.context).apply {
                layoutParams = MarginLayoutParams(size, size).apply { marginEnd = size / 8 }
                gravity = Gravity.CENTER
                textSize = 10f
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val cell = cells[position]
            (holder.itemView as TextView).apply {
                text = if (cell.isPro) "${cell.label}\nPRO" else cell.label
                // Each bind creates a new drawable, and only the cell at selectedIndex gets a 6 px
                // stroke.
                background = GradientDrawable().apply {
                    setColor(cell.color)
                    if (position == selectedIndex) setStroke(6, configuration.selectedColor)
                }
                // The position is read at tap time through bindingAdapterPosition. It is -1 when
                // the holder is no longer bound, and such taps are dropped.
                setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onCellClick?.invoke(it) } }
            }
        }
    }
}
