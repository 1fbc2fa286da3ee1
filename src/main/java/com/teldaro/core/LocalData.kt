/*
 * Immutable snapshot of the session values that LocalDataStore saves and loads.
 */
package com.teldaro.core

internal data class LocalData(
        val token: String?,
        val visitorUUID: String?,
        val user: String?)
