package com.elvalia.imagespirallib.selection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.SimpleItemAnimator
import com.iammert.tabscrollattacherlib.TabScrollAttacher
import com.elvalia.imagespirallib.CategoryViewState
import com.elvalia.imagespirallib.R
import com.elvalia.imagespirallib.SpiralData
import com.elvalia.imagespirallib.databinding.SelectionLayoutBinding
import com.elvalia.imagespirallib.state.SelectedItemChangedEvent
import com.elvalia.imagespirallib.model.CategoryDataInfo
import java.util.Locale

/**
 * Defines a custom view for selecting spiral items.
 * User can view items in "RecyclerView" by using this custom view.
 *
 * @property adapter adapter provides functionalities for "RecyclerView".
 * @property binding handles layout process.
 * @property tabScrollAttacher provides scroll feature for "RecyclerView" and "TabLayout".
 * @property itemClickedListeners keeps listeners for clicks on the items.
 */
class ImageSpiralSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Read once at construction, so tab labels follow the language active then, not later locale
     * changes.
     */
    private val deviceLanguage: String = Locale.getDefault().language

    private val binding: SelectionLayoutBinding = DataBindingUtil.inflate(
        LayoutInflater.from(context),
        R.layout.layout_selection,
        this,
        true
    )

    private var tabScrollAttacher: TabScrollAttacher? = null

    private val itemClickedListeners: MutableList<(Int, ItemViewState) -> Unit> = mutableListOf()

    /**
     * Starts with a solid stroke-color style until setItemViewConfiguration replaces it.
     */
    private val adapter = ItemViewAdapter(
        ItemViewConfiguration(
            itemStyle = ItemStyle.SolidColorStyle(ContextCompat.getColor(context, R.color.color_stroke))
        )
    )

    init {
        binding.spiralRecyclerView.adapter = adapter

        // The adapter's single click callback fans out to every registered listener.
        adapter.setItemClickedListener { index, itemViewState ->
            notifyItemClicked(index, itemViewState)
        }

        // This cast throws if the layout's animator is not a SimpleItemAnimator. Turning off
        // change animations lets changed items update in place.
        val itemAnimator = binding.spiralRecyclerView.itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false
    }

    fun setItemViewConfiguration(itemViewConfiguration: ItemViewConfiguration) {
        adapter.setConfiguration(itemViewConfiguration)
    }

    fun addItemClickedListener(itemClickedListener: (Int, ItemViewState) -> Unit) {
        // Lambda equality means the same instance is registered only once. This view offers no way
        // to remove listeners.
        if (!itemClickedListeners.contains(itemClickedListener)) {
            itemClickedListeners.add(itemClickedListener)
        }
    }

    /**
     * Notifies when an item is clicked.
     *
     * @param index index of the clicked item.
     * @param itemViewState state of the clicked item.
     */
    private fun notifyItemClicked(
        index: Int,
        itemViewState: ItemViewState
    ) {
        // Listeners run in registration order.
        itemClickedListeners.forEach { listener ->
            listener.invoke(index, itemViewState)
        }
    }

    /**
     * Sets data to view's components.
     *
     * @param categoryViewState holds shape wrapper that includes shape model list,
     * category list and category shape index list.
     */
    fun setCategoryViewState(categoryViewState: CategoryViewState) {
        // Tabs are rebuilt before the new attacher is created, so it is built over the fresh tab
        // list.
        updateCategoryTabs(categoryViewState.shapeDataWrapper.categoryItemList)

        // Detach the previous tab scroll listener and attach a new one.
        tabScrollAttacher?.detach()
        // The index list holds each category's first item position, in the same order as the tabs.
        tabScrollAttacher = TabScrollAttacher(
            binding.spiralCategoriesTabLayout,
            binding.spiralRecyclerView,
            categoryViewState.shapeDataWrapper.categoryShapeIndexMap
        ).apply { attach() }
    }

    /**
     * Sets view configuration.
     *
     * @param spiralViewState holds spiral data.
     */
    fun setSpiralViewState(spiralViewState: SpiralData) {
        adapter.setSpiralViewState(spiralViewState.items, spiralViewState.selectedIndex)
    }

    fun onSelectedItemChanged(selectedItemChangedEvent: SelectedItemChangedEvent) {
        // A missing spiralData is passed on as an empty list.
        val items = selectedItemChangedEvent.spiralData?.items ?: mutableListOf()
        adapter.updateItems(
            items,
            selectedItemChangedEvent.index,
            selectedItemChangedEvent.isSmooth
        )
    }

    /**
     * Creates table of contents for given data list.
     *
     * @param list data list.
     */
    private fun updateCategoryTabs(list: List<CategoryDataInfo>) {
        // Clearing first means repeated calls never pile up tabs.
        binding.spiralCategoriesTabLayout.removeAllTabs()

        for (index in list.indices) {
            // Falls back to categoryName, which may be null, when no translation matches the
            // language.
            var categoryText = list[index].categoryName
            val translationList = list[index].translate

            // If several translations match, the last one wins.
            translationList?.forEach { translation ->
                if (translation.language == deviceLanguage) {
                    categoryText = translation.translatedName
                }
            }

            val tab = binding.spiralCategoriesTabLayout.newTab()
            tab.text = categoryText
            binding.spiralCategoriesTabLayout.addTab(tab)
        }
    }
}
