/*
 * Builds the app's SDK and its one training controller: the SDK is set up once per process with
 * the media cache in the app's cache directory, the API base (BackendSetting) and the stored
 * token, and the controller assesses takes through the SDK's remote assessor.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import cn.solvelor.oraltrainer.sdk.OralTrainerSdk
import cn.solvelor.oraltrainer.sdk.OralTrainerSdkConfig
import java.io.File

internal object SdkModule {
    class Components(val sdk: OralTrainerSdk, val controller: OralTrainerController)

    /** [token] is the stored session's token, or null when nobody is logged in. */
    fun create(activity: Activity, token: String?): Components {
        val sdk = OralTrainerSdk.init(
            activity,
            OralTrainerSdkConfig(
                cacheDirectory = File(activity.cacheDir, "oral_trainer_media_cache"),
                sentenceBoundaryApiBaseUrl = BackendSetting.resolve("https://oraltrainer.example"),
                userToken = token,
            ),
        )
        // init hands back an SDK built earlier in the process and ignores the new config, so the
        // token is set on the config the SDK really uses.
        sdk.config.userToken = token
        val controller = sdk.createController(imitationAssessor = sdk.createRemoteImitationQualityAssessor())
        return Components(sdk, controller)
    }
}
