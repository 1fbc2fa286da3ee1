/*
 * Base for question views that report an answer together with the time the question was shown, and
 * that build rows or columns of theme-colored answer buttons. Subclasses supply the details and
 * the color; the owner sets questionCallback and seenAt, and answer hands both on.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import com.teldaro.internal.network.responses.Details

/**
 * Told a question's answer and when the question was shown.
 */
internal interface TimedCallback {
    fun onTimeUpdate(response: Any, seenAt: Long)
}

internal abstract class QuestionBaseView(context: Context) : BaseView(context) {
    abstract var questionDetails: Details?

    abstract var themeColor: String

    /**
     * While null, answer does nothing.
     */
    var questionCallback: TimedCallback? = null

    /**
     * Stays 0 until the owner assigns it; answer passes it on unchanged.
     */
    var seenAt: Long = 0L

    protected fun answer(response: Any) {
        questionCallback?.onTimeUpdate(response, seenAt)
    }

    /**
     * Fills the container with one button in the theme color for each label.
     */
    protected fun addButtons(containerId: Int, labels: List<String>, onClick: (Int) -> Unit) {
        val container = findViewById<LinearLayout>(containerId)
        // Clearing first lets a repeated call replace the buttons instead of adding more.
        container.removeAllViews()
        val horizontal = container.orientation == LinearLayout.HORIZONTAL
        labels.forEachIndexed { position, label ->
            val button = Button(context).apply {
                text = label
                // Both the TextView and the View minimum widths are zeroed so a theme minimum
                // cannot stop narrow buttons from sharing a row.
                minWidth = 0
                minimumWidth = 0
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so themeColor must hold a valid color before this runs.
                backgroundTintList = ColorStateList.valueOf(Color.parseColor(themeColor))
                setOnClickListener { onClick(position) }
            }
            // Horizontally each button gets width 0 and weight 1, so three labels take a third of
            // the row each; vertically each fills the width at its natural height.
            container.addView(button, LinearLayout.LayoutParams(if (horizontal) 0 else MATCH_PARENT, WRAP_CONTENT, if (horizontal) 1f else 0f))
        }
    }
}
