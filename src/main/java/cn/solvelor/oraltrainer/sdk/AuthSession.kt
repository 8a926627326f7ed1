/*
 * Holds a token string together with an AuthUser as one immutable value.
 */
package cn.solvelor.oraltrainer.sdk

data class AuthSession(
    val token: String,
    val user: AuthUser
)
