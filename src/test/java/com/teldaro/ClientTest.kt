/*
 * Tests TeldaRoClient against the SurveyServer replacement. They cover configuration and
 * disabling, user switches and logout, attribute limits, locale, tracking and fetching surveys,
 * the legacy storage rule and the one-time migration. Most tests call sync before reading stored
 * data, so that earlier client calls have finished.
 */
package com.teldaro

import android.content.Context
import com.teldaro.core.LocalData
import com.teldaro.core.LocalDataStore
import com.teldaro.core.TeldaRoClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.responses.DisabledReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientTest : ServerTest() {

    @Test
    fun configureGetsAVisitorAndTheStoredTokenKeepsIt() {
        val client = configured()
        val visitor = client.getVisitorIdentifierString()!!
        assertTrue(visitor.isNotEmpty())
        // A fresh anonymous visitor is expected to have only the string form; the other getter
        // gives null.
        assertNull(client.getVisitorIdentifier())
        assertNull(client.getDisabledInfo())

        // Configuring again after clearing the in-memory settings must give back the same visitor,
        // so it has to come from what was stored.
        SdkSettings.clear()
        assertEquals(visitor, configured().getVisitorIdentifierString())
    }

    @Test
    fun configureIsDisabledByTheServerAndByFailures() {
        server.config["disabledReason"] = "server"
        assertEquals(DisabledReason.server, configured().getDisabledInfo()?.disabled)
        // A client disabled by the server is expected never to authorize.
        assertTrue(server.received("POST authorize").isEmpty())

        server.stop()
        assertEquals(DisabledReason.connectivity, configured().getDisabledInfo()?.disabled)
    }

    @Test
    fun setUserIdentifierAuthorizesRepeatsNothingAndSwitches() {
        val client = configured()
        val anonymous = client.getVisitorIdentifierString()
        client.setUserIdentifier("alice")
        client.sync()
        // While the server has no visitor for alice, naming her keeps the anonymous visitor.
        assertEquals(anonymous, client.getVisitorIdentifierString())
        assertEquals("alice", LocalDataStore.loadLocalData()?.user)

        client.setUserIdentifier("alice")
        // Repeating alice and giving an id of 31 characters are both expected to send nothing, so
        // only one authorize/user call is counted.
        client.setUserIdentifier("x".repeat(31))
        client.sync()
        assertEquals(1, server.received("POST authorize/user").size)
        assertTrue(server.received("POST reauthorize").isEmpty())

        client.setUserIdentifier("bob")
        client.sync()
        assertNotEquals(anonymous, client.getVisitorIdentifierString())
        assertEquals("bob", LocalDataStore.loadLocalData()?.user)
    }

    @Test
    fun logoutGivesANewAnonymousVisitor() {
        val client = configured()
        client.setUserIdentifier("alice")
        client.sync()
        val before = client.getVisitorIdentifierString()
        client.logout()
        client.sync()
        assertNotEquals(before, client.getVisitorIdentifierString())
        assertNull(LocalDataStore.loadLocalData()?.user)
    }

    @Test
    fun attributesWithinTheLimitsReachTheServer() {
        val client = configured()
        client.setVisitorAttribute("plan", "premium")
        client.setVisitorAttribute("seats", 3)
        client.setVisitorAttribute("trial", true)
        client.setEmailAddress("a@example.com")
        // These three calls are each expected to break a limit and never reach the server.
        client.setVisitorAttribute("k".repeat(21), "too long a key")
        client.setVisitorAttribute("note", "v".repeat(51))
        client.setEmailAddress("e".repeat(61))
        client.sync()
        // Pairs the key from each PUT attributes/<key> path with the value in its body, in arrival
        // order.
        val sent = server.received.filter { it.call.startsWith("PUT attributes/") }.map { it.call.substringAfter('/') to it.body!!["value"] }
        // Moshi reads JSON numbers in an untyped map as Double, so the 3 sent for seats arrives as
        // 3.0. The email address arrives under the key !email.
        assertEquals(listOf("plan" to "premium", "seats" to 3.0, "trial" to true, "!email" to "a@example.com"), sent)
    }

    @Test
    fun setLocaleIsSaved() {
        val client = configured()
        client.setLocale("fr")
        client.sync()
        assertEquals("fr", LocalDataStore.loadLocale())
    }

    @Test
    fun trackAnswersReadyOnlyForAnActiveSurveyOfThisVisitor() {
        val client = configured()
        // Unknown, retired and over-long event names are all expected to find no survey.
        assertEquals(SurveyState.NO_SURVEY, client.trackState("unknown"))
        assertEquals(SurveyState.NO_SURVEY, client.trackState("retired"))
        assertEquals(SurveyState.NO_SURVEY, client.trackState("checkout" + "x".repeat(40)))
        assertEquals(SurveyState.READY, client.trackState("checkout"))

        val other = configured()
        // setToken gets a different visitor with the same token. The server still puts the token's
        // own visitor in visitorId, and signup is expected to give NO_SURVEY.
        SdkSettings.setToken("another-visitor", SdkSettings.getToken())
        assertEquals(SurveyState.NO_SURVEY, other.trackState("signup"))
    }

    @Test
    fun trackWithoutACallbackIsQueued() {
        val client = configured()
        // With no callback, the event is expected to be queued as teldaRoEvents work instead of
        // being posted.
        client.track("later")
        client.sync()
        assertEquals(1, works("teldaRoEvents").size)
        assertTrue(server.received("POST events").none { it.body?.get("name") == "later" })
    }

    @Test
    fun presentSurveyWithIdFetchesTheSurvey() {
        val client = configured()
        var state: SurveyState? = null
        client.presentSurveyWithId("99") { state = it }
        await { state != null }
        assertEquals(SurveyState.NO_SURVEY, state)
        state = null
        client.presentSurveyWithId("12") { state = it }
        await { state != null }
        assertEquals(SurveyState.READY, state)
        assertEquals("de", LocalDataStore.loadLocale())
    }

    @Test
    fun localDataStoreKeepsTheLegacyVisitorRule() {
        val preferences = context.getSharedPreferences("legacy", Context.MODE_PRIVATE)
        assertNull(LocalDataStore.loadLocalData(preferences))
        preferences.edit().putString("uuid", "only-a-uuid").commit()
        // A uuid alone loads nothing; an int visitor is read back as the string 42.
        assertNull(LocalDataStore.loadLocalData(preferences))
        preferences.edit().putInt("visitor", 42).remove("uuid").commit()
        assertEquals(LocalData(null, "42", null), LocalDataStore.loadLocalData(preferences))

        // Saving a null visitor is expected to keep the 42 already stored, while a non-null
        // visitor replaces it.
        LocalDataStore.saveLocalData(LocalData("token", null, "alice"), preferences)
        assertEquals(LocalData("token", "42", "alice"), LocalDataStore.loadLocalData(preferences))
        LocalDataStore.saveLocalData(LocalData("token", "uuid", null), preferences)
        assertEquals(LocalData("token", "uuid", null), LocalDataStore.loadLocalData(preferences))
    }

    @Test
    fun theMigrationFromEncryptedPreferencesRunsOnce() {
        // Configuring is expected to mark the migration done and to queue exactly one teldaRoError
        // work.
        configured()
        assertTrue(LocalDataStore.isMigratedFromEncrypted())
        assertEquals(1, works("teldaRoError").size)
    }
}
