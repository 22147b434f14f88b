package id.garleria.android.data.model

/**
 * A team member's standing; only these two roles exist.
 */
enum class TeamRole {
    LEADER,  // Pemimpin Tim (Leader)
    MEMBER   // Anggota Tim (Member)
}
