/*
 * Renders the wallet screen and turns its forms into ChatRepository calls. GarleriaPayScreen
 * collects the wallet, transactions, current user and conversations, and keeps bank cards in a
 * local state list. A single nullable PayForm picks which FormDialog is shown. Each FormDialog
 * returns its trimmed field values in label order; the caller destructures them, parses amounts
 * with amountOf and passes them to a repository call whose result goes to done. Scanning a QR code
 * prefills the merchant and opens the QRIS form.
 */
package id.garleria.android.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.components.QrCodeScannerDialog
import id.garleria.android.ui.components.rememberGalleryPicker
import id.garleria.android.ui.theme.GarleriaGold
import id.garleria.android.ui.theme.GarleriaPrimary
import java.util.Locale
import java.util.UUID
import id.garleria.android.ui.screens.`ComposableSingletons$GarleriaPayScreenKt` as Slots

/**
 * The form is held in one variable, so at most one of these dialogs is open at a time.
 */
private enum class PayForm { TOP_UP, TRANSFER, QRIS, RED_PACKET, ADD_CARD }

/**
 * Gradient start and end pairs, picked by card count modulo the list size: the first card gets the
 * first pair, and the fourth card gets it again.
 */
private val CARD_COLORS = listOf(
    Color(0xFF0D47A1) to Color(0xFF42A5F5),
    Color(0xFF8B1E1E) to Color(0xFFD9604B),
    Color(0xFF1B5E20) to Color(0xFF66BB6A)
)

/**
 * Locale.GERMAN groups thousands with dots, and ".0f" drops the fraction, so 1500000.0 renders as
 * "Rp 1.500.000".
 */
internal fun rupiah(amount: Double): String = String.format(Locale.GERMAN, "Rp %,.0f", amount)

/** Digits only, so "50.000" and "50000" read the same; anything else is 0, which the wallet refuses. */
private fun amountOf(text: String): Double = text.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0

/** GARLERIA Pay: balance, transactions, top-up, transfer, QRIS, red packets and the user's bank cards. */
@Composable
fun GarleriaPayScreen(onBackClick: () -> Unit, onChatClick: (String) -> Unit) {
    val context = LocalContext.current
    // Used only to copy a card's account number.
    val clipboard = LocalClipboardManager.current
    val wallet by ChatRepository.walletState.collectAsState()
    val transactions by ChatRepository.walletTransactions.collectAsState()
    val user by ChatRepository.currentUser.collectAsState()
    val conversations by ChatRepository.conversations.collectAsState()
    // No repository call takes a card: the cards stay on this screen
    val cards = remember { mutableStateListOf<BankCardModel>() }
    // A null value means no form dialog is shown.
    var form by remember { mutableStateOf<PayForm?>(null) }
    // Holds the last scanned code; it is the initial merchant value each time the QRIS form opens.
    var scannedQris by remember { mutableStateOf("") }
    var showScanner by remember { mutableStateOf(false) }
    var showSendToChat by remember { mutableStateOf(false) }
    // The picked gallery image is only displayed here and is not passed to any repository call.
    var qrisImage by remember { mutableStateOf<Uri?>(null) }
    val pickQrisImage = rememberGalleryPicker(onImageSelected = { qrisImage = it })

    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    // On failure the form stays open, and FormDialog keeps the typed values so the user can
    // correct them; on success the form closes.
    fun done(ok: Boolean, success: String) {
        toast(if (ok) success else "Transaksi ditolak: nominal tidak valid atau saldo tidak mencukupi")
        if (ok) form = null
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
            Text("GARLERIA Pay", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(Modifier.testTag("pay_list"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = GarleriaPrimary)) {
                    Column(Modifier.fillMaxWidth().padding(20.dp)) {
                        Text("Saldo GARLERIA Pay", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                        // The balance is formatted by rupiah, for example 25000.0 as "Rp 25.000".
                        Text(rupiah(wallet.balance), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                        Text("No. ${wallet.accountNumber} · ${wallet.pointsReward} poin", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PayAction("Top Up", Modifier.weight(1f)) { form = PayForm.TOP_UP }
                    PayAction("Transfer", Modifier.weight(1f)) { form = PayForm.TRANSFER }
                    PayAction("Bagi THR", Modifier.weight(1f)) { form = PayForm.RED_PACKET }
                    // Claiming needs no form: claimRedPacket is called directly, and the amount it
                    // returns is toasted.
                    PayAction("Klaim THR", Modifier.weight(1f)) { toast("THR ${rupiah(ChatRepository.claimRedPacket())} masuk ke saldo") }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showScanner = true }, Modifier.weight(1f), content = Slots.`lambda$1117113293`)
                    OutlinedButton(onClick = { showSendToChat = true }, Modifier.weight(1f), content = Slots.`lambda$1242828879`)
                }
                // Opens the gallery picker; a chosen image replaces the placeholder below.
                OutlinedButton(onClick = pickQrisImage, Modifier.fillMaxWidth().padding(top = 8.dp), content = Slots.`lambda$1501200794`)
                Box(Modifier.fillMaxWidth()) {
                    qrisImage?.let {
                        AsyncImage(it, "QRIS Pribadi", Modifier.size(160.dp).align(Alignment.Center), contentScale = ContentScale.Fit)
                    } ?: Slots.`lambda$-1657658971`()
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Kartu & Rekening", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { form = PayForm.ADD_CARD }, content = Slots.`lambda$1880081558`)
                }
                // When there are no cards, this note appears above an empty row.
                if (cards.isEmpty()) Text("Belum ada kartu.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cards are keyed by a random UUID, so two cards with the same bank and number
                    // can coexist.
                    items(cards, key = { it.id }) { card ->
                        BankCard(card) {
                            // Tapping a card's copy chip puts its account number on the clipboard.
                            clipboard.setText(AnnotatedString(card.accountNumber))
                            toast("Nomor rekening disalin")
                        }
                    }
                }
            }
            item { Text("Riwayat Transaksi", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            // The sign and color depend only on isDebit; the amount itself is formatted unsigned.
            items(transactions, key = { it.id }) { tx ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tx.title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text(tx.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                    Text(
                        (if (tx.isDebit) "-" else "+") + rupiah(tx.amount),
                        color = if (tx.isDebit) Color(0xFFC62828) else Color(0xFF2E7D32),
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }

    // Every form shares this dismiss action, which simply closes the open dialog.
    val dismiss = { form = null }
    // Each form's lambda destructures the values list by position, so the count and order of
    // labels define what each name receives.
    when (form) {
        // The amount starts empty, and the funding source defaults to the first card's bank, or
        // "Virtual Account" when there are no cards.
        PayForm.TOP_UP -> FormDialog({ Text("Top Up Saldo") }, listOf({ Text("Nominal") }, { Text("Sumber Dana") }), { Text("Top Up") },
            listOf("", cards.firstOrNull()?.bankName ?: "Virtual Account"), dismiss) { (amount, bank) ->
            val value = amountOf(amount)
            // A blank source falls back to "Virtual Account". Here ok comes from value > 0, not
            // from a topUp result: "50.000" gives 50000 and closes the form, while "abc" gives 0
            // and keeps it open.
            ChatRepository.topUp(value, bank.ifBlank { "Virtual Account" })
            done(value > 0, "Top-up berhasil")
        }
        // With no initial values, all three fields start blank; the recipient and note are passed
        // on trimmed but unparsed.
        PayForm.TRANSFER -> FormDialog({ Text("Transfer Saldo") }, listOf({ Text("Nama Penerima") }, { Text("Nominal") }, { Text("Catatan") }), { Text("Kirim") },
            emptyList(), dismiss) { (to, amount, note) ->
            done(ChatRepository.transferMoney(to, amountOf(amount), note), "Transfer berhasil")
        }
        // The merchant field is prefilled with the scanned code, and the amount starts empty
        // because no second initial value is given.
        PayForm.QRIS -> FormDialog({ Text("Bayar QRIS") }, listOf({ Text("Merchant") }, { Text("Nominal") }), { Text("Bayar") },
            listOf(scannedQris), dismiss) { (merchant, amount) ->
            done(ChatRepository.payQris(merchant, amountOf(amount)), "Pembayaran QRIS berhasil")
        }
        // The envelope count falls back to 1 when the text is not a whole number: "5" gives 5, and
        // "abc" or blank gives 1.
        PayForm.RED_PACKET -> FormDialog({ Text("Bagi Amplop Merah") },
            listOf({ Text("Judul") }, { Text("Total Nominal") }, { Text("Jumlah Amplop") }, { Text("Ucapan") }), { Text("Bagikan") },
            emptyList(), dismiss) { (title, amount, count, greeting) ->
            done(ChatRepository.sendRedPacket(title, amountOf(amount), count.toIntOrNull() ?: 1, greeting), "Amplop merah dibagikan")
        }
        // The card is added only when both fields are non-blank; otherwise the dialog stays open
        // with no message.
        PayForm.ADD_CARD -> FormDialog(Slots.`lambda$-1722782757`, listOf(Slots.`lambda$213681898`, Slots.`lambda$-1104267437`),
            Slots.`lambda$1706739567`, emptyList(), dismiss) { (bank, number) ->
            if (bank.isNotBlank() && number.isNotBlank()) {
                // With three color pairs and two existing cards, index 2 gives the third pair.
                val (start, end) = CARD_COLORS[cards.size % CARD_COLORS.size]
                // The holder name comes from the current user. Adding to the snapshot list
                // recomposes the card row.
                cards += BankCardModel(UUID.randomUUID().toString(), bank, number, user.displayName, start, end)
                form = null
            }
        }
        null -> {}
    }
    // A scan stores the code before opening the QRIS form, so the form's initial merchant value is
    // the new code.
    if (showScanner) {
        QrCodeScannerDialog(
            onDismiss = { showScanner = false },
            onCodeScanned = { code ->
                showScanner = false
                scannedQris = code
                form = PayForm.QRIS
            }
        )
    }
    // Lists every conversation. Choosing one sends the account number and QR string as a message,
    // then navigates to that chat.
    if (showSendToChat) {
        AlertDialog(
            onDismissRequest = { showSendToChat = false },
            title = { Text("Kirim ke Chat") },
            text = {
                Column {
                    // With no conversations, only this text and the cancel button remain.
                    if (conversations.isEmpty()) Text("Belum ada obrolan.")
                    conversations.forEach { conversation ->
                        TextButton(onClick = {
                            showSendToChat = false
                            ChatRepository.sendMessage(conversation.id, "Kirim ke GARLERIA Pay saya: ${wallet.accountNumber} (${wallet.qrCodeString})")
                            onChatClick(conversation.id)
                        }) { Text(conversation.name) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showSendToChat = false }, content = Slots.`lambda$-1847938496`) }
        )
    }
}

/**
 * Compact padding and a one-line label keep four actions fitting in one row.
 */
@Composable
private fun PayAction(label: String, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary)
    ) { Text(label, fontSize = 11.sp, maxLines = 1) }
}

/**
 * A fixed 260 dp card with a gradient from the card's two colors; the copy chip calls onCopy.
 */
@Composable
private fun BankCard(card: BankCardModel, onCopy: () -> Unit) {
    Column(
        Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(card.colorStart, card.colorEnd)))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(card.bankName, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
            Surface(color = GarleriaGold, shape = RoundedCornerShape(4.dp), content = Slots.`lambda$386687164`)
        }
        Spacer(Modifier.height(18.dp))
        Text(card.accountNumber, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(card.accountHolder, Modifier.weight(1f), color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            Surface(onClick = onCopy, color = Color.White.copy(alpha = 0.2f), shape = RoundedCornerShape(12.dp)) {
                Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Slots.`lambda$-852455217`(this)
                }
            }
        }
    }
}

/** A dialog of text fields; [onConfirm] gets their trimmed values in order. */
@Composable
private fun FormDialog(
    title: @Composable () -> Unit,
    labels: List<@Composable () -> Unit>,
    confirm: @Composable RowScope.() -> Unit,
    initial: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit
) {
    // Each field gets its initial value by index, or "" when the list is shorter; QRIS passes one
    // value for two fields, so its amount starts blank. The remember call has no keys, but each
    // form is called from its own branch of the when, so switching forms creates fresh state.
    val values = remember { labels.indices.map { mutableStateOf(initial.getOrElse(it) { "" }) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column {
                // One single-line field per label, in the same order as the values handed to
                // onConfirm.
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = label, singleLine = true)
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(values.map { it.value.trim() }) }, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss, content = Slots.`lambda$-1847938496`) }
    )
}
