/*
 * Keeps a token, visitor UUID, user and locale string in one private SharedPreferences file, held
 * by a single object. open must run first: it binds that file and, on API 23+ until a flag is set,
 * copies data out of an encrypted preferences file and then empties it. The save and load methods
 * take a preferences argument that defaults to the bound file, which lets the migration read the
 * encrypted file with the same logic. Until open succeeds, writes do nothing and reads return
 * null, an empty string or false.
 */
package com.teldaro.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.teldaro.internal.network.NetworkClient

internal object LocalDataStore {
    /**
     * Stays null until open succeeds. Every method reaches it through safe calls, so calls made
     * before open do nothing.
     */
    private var sharedPreferences: SharedPreferences? = null

    fun open(context: Context): Exception? {
        var exception: Exception? = null
        // One initial attempt plus up to three retries
        for (attempts in 1..4) {
            try {
                this.sharedPreferences = context.getSharedPreferences("teldaRoPreferences", Context.MODE_PRIVATE)
                migrateFromEncrypted(context)
                exception = null
                break
            } catch (e: Exception) {
                exception = e
                if (attempts > 3) break
            }
        }
        // Null after any success. After the fourth failure, the last exception is returned to the
        // caller.
        return exception
    }

    /**
     * commit writes synchronously. A null token or user passed to putString clears that key, and a
     * null UUID removes "uuid" explicitly.
     */
    fun saveLocalData(localData: LocalData, sharedPreferences: SharedPreferences? = this.sharedPreferences) {
        sharedPreferences?.edit()?.let {
            with(it) {
                putString("token", localData.token)
                if (localData.visitorUUID == null) {
                    remove("uuid")
                } else {
                    putString("uuid", localData.visitorUUID)
                }
                putString("user", localData.user)
                commit()
            }
        }
    }

    fun clearLocalData() {
        sharedPreferences?.edit()?.let {
            with(it) {
                remove("token")
                // "visitor" is never written here, but loadLocalData reads it as a legacy integer,
                // so it is cleared too.
                remove("visitor")
                remove("uuid")
                remove("user")
                commit()
            }
        }
    }

    fun loadLocalData(sharedPreferences: SharedPreferences? = this.sharedPreferences): LocalData? {
        var data: LocalData? = null
        sharedPreferences?.let {
            val token: String? = it.getString("token", null)
            // A stored 0 counts as absent. For example, a stored 42 with no "uuid" key gives
            // visitorUUID "42".
            val visitor: Int? = it.getInt("visitor", 0).let { int -> if (int != 0) int else null }
            val visitorUUID: String? = it.getString("uuid", null) ?: visitor?.toString()
            val user: String? = it.getString("user", null)
            // Needs a token or a nonzero legacy visitor. A stored uuid with neither present yields
            // null.
            if ((visitor != null && visitorUUID != null) || token != null) {
                data = LocalData(
                        token,
                        visitorUUID,
                        user)
            }
        }

        return data
    }

    fun saveLocale(localeToUse: String, sharedPreferences: SharedPreferences? = this.sharedPreferences) {
        sharedPreferences?.edit()?.let {
            with(it) {
                putString("locale", localeToUse)
                commit()
            }
        }
    }

    /**
     * Returns "" when the store is unbound or no locale is stored.
     */
    fun loadLocale(sharedPreferences: SharedPreferences? = this.sharedPreferences): String {
        var locale = ""
        sharedPreferences?.let {
            val loadedLocale = it.getString("locale", "")
            if (loadedLocale != null) {
                locale = loadedLocale
            }
        }
        return locale
    }

    fun setMigratedFromEncrypted(isMigrated: Boolean) {
        sharedPreferences?.edit()?.let {
            with(it) {
                putBoolean("migratedFromEncrypted", isMigrated)
                commit()
            }
        }
    }

    fun isMigratedFromEncrypted(): Boolean {
        return sharedPreferences?.getBoolean("migratedFromEncrypted", false) ?: false
    }

    private fun migrateFromEncrypted(context: Context) {
        // isMigratedFromEncrypted reads the plain preferences, so this must run after they are
        // bound in open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isMigratedFromEncrypted()) {
            try {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

                val sharedPreferences = EncryptedSharedPreferences.create(
                        "teldaRoEncryptedPreferences",
                        masterKey,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                if (sharedPreferences.contains("token")) {
                    // Reads through the parameter from the encrypted file, and writes through the
                    // default to the plain file.
                    val existingData = LocalDataStore.loadLocalData(sharedPreferences)
                    if (existingData != null) {
                        LocalDataStore.saveLocalData(existingData)
                    }
                }

                if (sharedPreferences.contains("locale")) {
                    LocalDataStore.saveLocale(LocalDataStore.loadLocale(sharedPreferences))
                }

                // apply empties the encrypted file asynchronously, so copied values are not
                // migrated again.
                sharedPreferences.edit().clear().apply()
            } catch (e: Exception) {
               // The failure is logged and not rethrown, so open still reports success.
               NetworkClient().logThrowable(Exception("Android SharedPreferences migration not possible: ${e.message}").apply { stackTrace = e.stackTrace})
            } finally {
                // Set even after a failure, so later open calls skip the migration.
                setMigratedFromEncrypted(true)
            }
        }
    }

}
