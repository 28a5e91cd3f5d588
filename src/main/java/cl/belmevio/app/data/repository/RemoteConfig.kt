package cl.belmevio.app.data.repository

import com.google.gson.annotations.SerializedName

/**
 * Remote configuration as the backend sends it. The defaults block nothing and are used when the
 * backend can't be reached or answers badly.
 */
data class RemoteConfig(
    @SerializedName("min_required_version_code") val minRequiredVersionCode: Int = 1,
    @SerializedName("force_update_enabled") val forceUpdateEnabled: Boolean = false,
    @SerializedName("update_message") val updateMessage: String = "",
    @SerializedName("download_url") val downloadUrl: String = "https://app-downloads.example/descargar"
)
