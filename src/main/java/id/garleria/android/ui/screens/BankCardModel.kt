/*
 * Immutable bank account record plus two Compose colors; equality compares all six fields.
 */
package id.garleria.android.ui.screens

import androidx.compose.ui.graphics.Color

data class BankCardModel(
    val id: String,
    val bankName: String,
    val accountNumber: String,
    val accountHolder: String,
    val colorStart: Color,
    val colorEnd: Color
)
