package id.garleria.android.data.update

import java.io.File

/** The steps of an app update, from the check through the download to the file ready to install. */
sealed class UpdateState {
    object Idle : UpdateState()
    data class Available(val version: VersionInfo) : UpdateState()
    /** [progress] runs from 0 to 1. */
    data class Downloading(val progress: Float) : UpdateState()
    data class Downloaded(val file: File) : UpdateState()
    data class Error(val message: String) : UpdateState()
}
