/*
 * The session an SSO exchange yields, plus whether the account already has a phone bound and
 * whether the exchange created it.
 */
package cn.solvelor.oraltrainer.sdk

data class SsoExchangeResult(
    val token: String,
    val user: AuthUser,
    val phoneBound: Boolean,
    val isNewUser: Boolean,
)
