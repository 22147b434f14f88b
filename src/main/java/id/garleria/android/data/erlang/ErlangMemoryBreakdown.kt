package id.garleria.android.data.erlang

/**
 * Memory usage breakdown of the BEAM VM, in megabytes.
 */
data class ErlangMemoryBreakdown(
    val totalMb: Float = 64.5f,
    val processesMb: Float = 26.2f, // Processes
    val atomMb: Float = 1.8f,       // Atom table
    val binaryMb: Float = 14.5f,    // Reference-counted binaries
    val etsMb: Float = 8.4f,        // ETS tables
    val codeMb: Float = 13.6f       // Loaded module bytecode
)
