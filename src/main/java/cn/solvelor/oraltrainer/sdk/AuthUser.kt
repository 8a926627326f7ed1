/*
 * Holds a user's id, username and nickname as immutable strings with value equality.
 */
package cn.solvelor.oraltrainer.sdk

data class AuthUser(
    val id: String,
    val username: String,
    val nickname: String
)
