/*
 * The one start setting that points every backend address the app names (the app services, the
 * sign-in service and the SDK's API base) at another server: the system property
 * oraltrainer.backend, for example https://localhost:8443. Without it each address stays as
 * written.
 */
package cn.solvelor.oraltrainer

internal object BackendSetting {
    const val PROPERTY = "oraltrainer.backend"

    fun resolve(written: String): String =
        System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: written
}
