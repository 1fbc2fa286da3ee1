/*
 * The two outcomes a track or survey callback receives.
 */
package com.teldaro

enum class SurveyState {
    READY,
    NO_SURVEY
}
