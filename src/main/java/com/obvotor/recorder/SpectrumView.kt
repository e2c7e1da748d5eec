/*
 * Draws a bar chart of the latest magnitudes. updateMagnitudes and clear swap the array and
 * invalidate the view, and onDraw then gives each value an equal slot of the width.
 */
package com.obvotor.recorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Draws the bars that FFT.computeMagnitudes gives, each from 0 to 1 of the view's height. */
class SpectrumView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#D32F2F") }

    var magnitudes = FloatArray(0)
        private set

    fun updateMagnitudes(values: FloatArray) {
        magnitudes = values
        invalidate()
    }

    fun clear() {
        magnitudes = FloatArray(0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (magnitudes.isEmpty()) return
        val slot = width.toFloat() / magnitudes.size
        for (i in magnitudes.indices) {
            val top = height * (1f - magnitudes[i].coerceIn(0f, 1f))
            // Each bar keeps 15% of its slot clear on both sides. For example, a width of 320 with
            // 32 values gives 10 px slots, so bar 2 spans 21.5 to 28.5 px.
            canvas.drawRect(i * slot + slot * 0.15f, top, (i + 1) * slot - slot * 0.15f, height.toFloat(), barPaint)
        }
    }
}
