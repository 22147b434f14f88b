package id.garleria.android.ui.components

import androidx.compose.ui.graphics.Color

/** Bundles the label and colours shown for a branch status. */
internal data class BranchStatusStyle(
    val label: String,
    val containerColor: Color,
    val contentColor: Color
)
