/*
 * Persists the login session in private SharedPreferences and rebuilds it on every read, so
 * isLoggedIn always reflects the stored token.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.content.SharedPreferences
import cn.solvelor.oraltrainer.sdk.AuthSession
import cn.solvelor.oraltrainer.sdk.AuthUser

class AuthSessionStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var session: AuthSession?
        get() {
            // A missing or blank token means no session, whatever user fields remain.
            val token = preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank)
                ?: return null
            return AuthSession(
                token = token,
                user = AuthUser(
                    id = preferences.getString("user_id", "").orEmpty(),
                    username = preferences.getString("username", "").orEmpty(),
                    nickname = preferences.getString(KEY_NICKNAME, "").orEmpty(),
                ),
            )
        }
        set(value) {
            // apply() writes to disk asynchronously, while reads see the new values at once.
            preferences.edit().apply {
                if (value == null) {
                    // Null wipes every key in this preferences file, not only the four written
                    // below.
                    clear()
                } else {
                    putString(KEY_TOKEN, value.token)
                    putString(KEY_NICKNAME, value.user.nickname)
                    putString("user_id", value.user.id)
                    putString("username", value.user.username)
                }
            }.apply()
        }

    val isLoggedIn: Boolean get() = session != null

    private companion object {
        private const val PREFERENCES_NAME = "oral_trainer_auth"
        private const val KEY_TOKEN = "token"
        private const val KEY_NICKNAME = "nickname"
    }
}
