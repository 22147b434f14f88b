/*
 * Describes a team member in an immutable data class where only userId and userName must be given.
 */
package id.garleria.android.data.model

data class TeamMember(
    val userId: String,
    val userName: String,
    val userAvatar: String = "",
    val role: TeamRole = TeamRole.MEMBER,
    val commitment: MemberCommitment = MemberCommitment.FOLLOW_ADMIN,
    val commitmentDays: Int = 7,
    val joinedAt: Long = System.currentTimeMillis()
)
