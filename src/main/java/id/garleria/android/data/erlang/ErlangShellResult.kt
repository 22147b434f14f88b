/*
 * Pairs a shell command with its output, an error flag and creation time.
 */
package id.garleria.android.data.erlang

data class ErlangShellResult(
    val command: String,
    val output: String,
    val isError: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
