/*
 * Keeps the app's whole view of the library in one interface. Surveys are shown on a
 * FragmentActivity that the caller passes in, while track and presentSurveyWithId report a
 * SurveyState through an optional callback instead of a return value.
 */
package com.teldaro

import android.content.Context
import androidx.fragment.app.FragmentActivity

/**
 * What an app calls: configure once, then identify the visitor, set attributes, track events and
 * show surveys.
 */
interface TeldaRoInterface {
    fun configure(context: Context, environment: String)
    fun getVisitorIdentifierString(): String?
    fun getVisitorIdentifier(): Int?
    fun logout()
    fun presentDebugSurvey(fragmentActivity: FragmentActivity)
    fun presentSurvey(fragmentActivity: FragmentActivity)
    fun presentSurveyWithId(surveyId: String, callback: ((SurveyState) -> Unit)?)
    fun setEmailAddress(emailAddress: String)
    fun setLocale(locale: String)
    fun setUserIdentifier(identifier: String)
    /**
     * These overloads limit attribute values to Boolean, Int or String.
     */
    fun setVisitorAttribute(key: String, value: Boolean)
    fun setVisitorAttribute(key: String, value: Int)
    fun setVisitorAttribute(key: String, value: String)

    /**
     * With no callback the event is queued and sent later.
     */
    fun track(event: String, callback: ((SurveyState) -> Unit)? = null)
}
