/*
 * Keeps user credentials, identity fields, a token and a moderator message in one encrypted
 * SharedPreferences file opened by init. Every typed save, get and remove goes through three
 * private helpers. Each helper fetches the store through getSecPrefOrLog and catches any
 * exception. So calls made before init only log, and gets then return null. init must therefore
 * run before any stored value is relied on.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.cyvotor.android.helper.Logger
import javax.crypto.AEADBadTagException

object SecurePreferences {

    /**
     * This file name is used both by create and by the deleteSharedPreferences recovery path, so
     * both must match.
     */
    private const val PREFS_NAME = "secure_shared_prefs"
    private const val TAG ="SecurePreferences"

    private object Keys {
        const val USER_NAME = "USER_NAME"
        const val NAME = "NAME"
        const val PASSWORD = "PASSWORD"
        const val SECURITY_TOKEN = "SECURITY_TOKEN"
        const val USER_ID = "USER_ID"
        const val SAVED_MODERATOR_MESSAGE = "SAVED_MODERATOR_MESSAGE"
        const val EMAIL = "EMAIL"
    }

    /**
     * Null until init succeeds; getSecPrefOrLog turns that null into an exception.
     */
    private var encryptedSharedPreferences: SharedPreferences? = null

    fun init(context: Context) {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Keys are encrypted deterministically with AES256-SIV, so each constant in Keys maps
            // to the same stored name on every run, while values use AES256-GCM.
            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: AEADBadTagException) {
            // Delete corrupted preferences file
            context.deleteSharedPreferences(PREFS_NAME)
            // Deleting the file drops every stored value. The second attempt is not wrapped, so a
            // failure there propagates out of init.
            Logger.i(TAG, "Corrupted preferences detected and cleared. Retrying initialization.")
            // Retry initializing encrypted shared preferences
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * Throws instead of returning null, and each helper catches that exception.
     */
    private fun getSecPrefOrLog(): SharedPreferences {
        return encryptedSharedPreferences ?: throw UninitializedPropertyAccessException("encryptedSharedPreferences")
    }

    // Generic methods to save, retrieve, and remove values
    private fun saveString(key: String, value: String?) {
        try {
            // The elvis branch runs only if the chained call yields null. apply writes
            // asynchronously, so a later disk failure is not reported here.
            getSecPrefOrLog().edit()?.putString(key, value)?.apply() ?: Logger.i(TAG, "Failed to save value for key: $key")
        } catch (e: Exception) {
            Logger.i(TAG, "Error saving value for key: $key")
        }
    }

    private fun getString(key: String): String? {
        return try {
            // A missing key also returns null, so callers cannot tell an absent value from a read
            // error.
            getSecPrefOrLog().getString(key, null)
        } catch (e: Exception) {
            Logger.i(TAG, "Error getting value for key: $key")
            null
        }
    }

    private fun removeValue(key: String) {
        try {
            getSecPrefOrLog().edit()?.remove(key)?.apply()
        } catch (e: Exception) {
            Logger.i(TAG, "Error removing value for key: $key")
        }
    }

    /**
     * Empties the whole encrypted file, leaving the file and its master key in place.
     */
    fun clearAll() {
        try {
            getSecPrefOrLog().edit()?.clear()?.apply()
        } catch (e: Exception) {
            Logger.i(TAG, "Error clearing preferences")
        }
    }

    // Explicit methods for saving values
    fun saveUserName(userName: String) = saveString(Keys.USER_NAME, userName)
    fun getUserName(): String? = getString(Keys.USER_NAME)

    fun saveName(name: String) = saveString(Keys.NAME, name)
    fun getName(): String? = getString(Keys.NAME)

    fun saveModeratorMessage(message: String) = saveString(Keys.SAVED_MODERATOR_MESSAGE, message)
    fun getModeratorMessage(): String? = getString(Keys.SAVED_MODERATOR_MESSAGE)

    fun savePassword(password: String) = saveString(Keys.PASSWORD, password)
    fun getPassword(): String? = getString(Keys.PASSWORD)

    fun saveUserId(userId: String) = saveString(Keys.USER_ID, userId)
    fun getUserId(): String? = getString(Keys.USER_ID)

    fun saveEmail(email: String) = saveString(Keys.EMAIL, email)
    fun getEmail(): String? = getString(Keys.EMAIL)

    /**
     * Only this setter accepts null; putString with a null value removes the key, just as
     * removeSecurityToken does.
     */
    fun saveSecurityToken(token: String?) = saveString(Keys.SECURITY_TOKEN, token)
    fun getSecurityToken(): String? = getString(Keys.SECURITY_TOKEN)

    // Explicit methods for removing values
    fun removeUserName() = removeValue(Keys.USER_NAME)
    fun removeSecurityToken() = removeValue(Keys.SECURITY_TOKEN)
    fun removePassword() = removeValue(Keys.PASSWORD)
}
