package com.elvalia.imagespirallib.model

import android.content.Context
import com.elvalia.imagespirallib.shape.Shape
import com.google.gson.Gson

/** The shape catalogue shipped as an asset (JSON: categories and shapes), read into a [ShapeDataWrapper]. */
object ShapeCatalogue {

    const val ASSET = "spiral/catalogue.json"

    private class Catalogue(val categories: List<CategoryDataInfo>, val shapes: List<Shape>)

    /** The shapes grouped by category, in the catalogue's category order, each of [Origin.ASSET]. */
    @JvmStatic
    fun load(context: Context): ShapeDataWrapper {
        val catalogue = context.assets.open(ASSET).reader().use { Gson().fromJson(it, Catalogue::class.java) }
        val models = mutableListOf<ShapeDataModel>()
        val firstIndexes = mutableListOf<Int>()
        catalogue.categories.forEach { category ->
            firstIndexes.add(models.size)
            catalogue.shapes.filter { it.categoryId == category.categoryId }
                .forEach { models.add(ShapeDataModel(it, Origin.ASSET)) }
        }
        return ShapeDataWrapper(models, catalogue.categories, firstIndexes)
    }
}
