package com.elvalia.imagespirallib.util

import android.graphics.Matrix

object MatrixUtils {
    /** A new matrix with the values of [matrix]. */
    fun copy(matrix: Matrix) = Matrix(matrix)
}
