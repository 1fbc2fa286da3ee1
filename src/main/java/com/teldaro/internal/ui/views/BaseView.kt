/*
 * Base for the question views: a subclass names its layout and may override setupViews.
 * createQuestionView inflates that layout into this FrameLayout before setupViews runs, so the
 * hook can find the inflated views.
 */
package com.teldaro.internal.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.teldaro.R

internal abstract class BaseView(context: Context) : FrameLayout(context) {

    abstract fun getRootLayoutToInflate(): Int

    open fun setupViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {}

    fun updateLayout() {
        requestLayout()
    }

    /**
     * Inflates the view's layout, sets up its views and gives the theme color it starts with.
     */
    fun createQuestionView(): String {
        LayoutInflater.from(context).inflate(getRootLayoutToInflate(), this, true)
        setupViews(context, null, 0, 0)
        return resources.getString(R.color.teldaro_colorPrimary)
    }
}
