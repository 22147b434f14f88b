/*
 * Carries a snapshot of latency, message counts, VM, cluster, storage, I/O and compression
 * figures. Every field defaults to a fixed sample value, except lastPingTimestamp, which takes the
 * clock time at construction.
 */
package id.garleria.android.data.erlang

data class ErlangStats(
    val latencyMs: Long = 12,
    val messagesSent: Long = 0,
    val messagesReceived: Long = 0,
    val activeBeamProcesses: Int = 1420,
    val memoryUsageMb: Float = 64.5f,
    val uptimeSeconds: Long = 86400,
    val otpVersion: String = "Erlang/OTP 26.2.2 [erts-14.2.2]",
    val lastPingTimestamp: Long = System.currentTimeMillis(),
    // BEAM/Erlang VMs specific metrics
    val reductionsPerSec: Long = 128450,
    val etsTablesCount: Int = 42,
    val connectedClusterNodes: List<String> = listOf("garleria_node@localhost", "garleria_backup@10.0.0.2"),
    val mnesiaStatus: String = "Running (RAM & Disc Copies, 5 tables)",
    val ioInputKbps: Float = 24.8f,
    val ioOutputKbps: Float = 38.2f,
    val compressionActive: Boolean = true,
    val compressionRatioPercent: Int = 68,
    val totalBytesSavedKb: Float = 142.6f,
    val compressionEngine: String = "zlib / permessage-deflate (Erlang OTP 26)"
) {
    /**
     * Splits uptime into whole hours and leftover minutes without rolling hours into days, so the
     * default 86400 gives "24j 0m".
     */
    fun getUptimeFormatted(): String {
        val hours = uptimeSeconds / 3600
        // Takes the remainder after whole hours and converts it to whole minutes, so 3725 seconds
        // leaves 125 and gives 2.
        val mins = (uptimeSeconds % 3600) / 60
        return "${hours}j ${mins}m"
    }
}
