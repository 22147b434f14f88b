/*
 * Backs a branch (discussion-topic) screen for one chat room by turning repository flows into UI
 * state and forwarding edits to BranchRepository. The chat id and the selected branch id are each
 * switched with flatMapLatest, so changing either cancels the old repository query and starts a
 * new one. categorizedBranches, the filter and the chat id are combined into a single uiState.
 * Branch creation reports its progress through creationState, and the screen should call
 * resetCreationState once it has handled a Success or Error. The remaining edits run on
 * viewModelScope and publish nothing back.
 */
package id.garleria.android.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import id.garleria.android.data.local.AppDatabase
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.MessageEntity
import id.garleria.android.data.repository.BranchRepository
import id.garleria.android.data.repository.CategorizedBranches
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BranchViewModel(
    private val branchRepository: BranchRepository
) : ViewModel() {

    // State reactive yang menyimpan ID ruang obrolan yang sedang diamati
    private val _currentChatId = MutableStateFlow<String?>(null)
    val currentChatId: StateFlow<String?> = _currentChatId.asStateFlow()

    private val _selectedFilter = MutableStateFlow(BranchFilterOption.ALL)
    val selectedFilter: StateFlow<BranchFilterOption> = _selectedFilter.asStateFlow()

    private val _creationState = MutableStateFlow<BranchCreationState>(BranchCreationState.Idle)
    val creationState: StateFlow<BranchCreationState> = _creationState.asStateFlow()
    
    // State untuk pesan-pesan yang terikat pada grup Branch yang sedang dipilih user
    private val _selectedBranchId = MutableStateFlow<String?>(null)
    val selectedBranchId: StateFlow<String?> = _selectedBranchId.asStateFlow()

    // Branch aktif dan selesai untuk ruang obrolan saat ini
    @OptIn(ExperimentalCoroutinesApi::class)
    val categorizedBranches: StateFlow<CategorizedBranches> = _currentChatId
        .flatMapLatest { chatId ->
            if (chatId.isNullOrBlank()) {
                // A null or blank chat id yields an empty CategorizedBranches without querying the
                // repository, so no branches show before setChatId is called.
                flowOf(CategorizedBranches())
            } else {
                branchRepository.getCategorizedBranches(chatId)
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            CategorizedBranches()
        )

    // State UI daftar branch
    val uiState: StateFlow<BranchListUiState> = combine(
        categorizedBranches,
        _selectedFilter,
        _currentChatId
    ) { categorized, filter, chatId ->
        BranchListUiState(
            isLoading = false,
            activeBranches = categorized.active,
            completedBranches = categorized.completed,
            selectedFilter = filter,
            currentChatId = chatId
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        BranchListUiState(isLoading = true)
    )

    // Pesan-pesan yang terkait dengan grup Branch terpilih
    @OptIn(ExperimentalCoroutinesApi::class)
    val currentBranchMessages: StateFlow<List<MessageEntity>> = _selectedBranchId
        .flatMapLatest { branchId ->
            if (branchId.isNullOrBlank()) {
                // A null or blank branch id means nothing is selected, and the message list
                // becomes empty.
                flowOf(emptyList())
            } else {
                branchRepository.getMessagesByBranchId(branchId)
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )

    /**
     * Menangani re-binding ke ruang obrolan baru
     */
    fun setChatId(chatId: String) {
        // StateFlow drops a value equal to the current one, so setting the same chat id again does
        // not restart the branch query.
        _currentChatId.value = chatId
    }

    /**
     * Mengatur filter
     */
    fun setFilter(filter: BranchFilterOption) {
        _selectedFilter.value = filter
    }

    /**
     * Memilih grup Branch yang spesifik untuk dilihat isinya berdasarkan pesan-pesan terkait
     */
    fun selectBranch(branchId: String?) {
        // Passing null clears the selection and empties currentBranchMessages.
        _selectedBranchId.value = branchId
    }

    /**
     * Membuat topik diskusi baru (Branch/Grup Diskusi) beserta daftar ID pesan terkait
     */
    fun createBranch(
        chatId: String,
        title: String,
        createdBy: String,
        initialMessageIds: List<String> = emptyList(),
        onSuccess: ((String) -> Unit)? = null
    ) {
        // The blank-title check runs synchronously before any coroutine starts, so the Error state
        // is set at once and Loading is never emitted.
        if (title.isBlank()) {
            _creationState.value = BranchCreationState.Error("Judul branch tidak boleh kosong")
            return
        }

        viewModelScope.launch {
            _creationState.value = BranchCreationState.Loading
            try {
                // The branch id is generated here rather than by the repository, so it is already
                // known for linking messages and for the Success callback.
                val branchId = UUID.randomUUID().toString()
                // totalMessagesCount is taken from initialMessageIds.size up front. It is not read
                // back from the repository after linking.
                val newBranch = BranchEntity(
                    id = branchId,
                    chatId = chatId,
                    title = title.trim(),
                    status = "OPEN",
                    progressPercent = 0,
                    createdBy = createdBy,
                    createdAt = System.currentTimeMillis(),
                    totalMessagesCount = initialMessageIds.size
                )
                // The branch is inserted before any messages are linked, so the row already exists
                // when messages are pointed at its id.
                branchRepository.insertBranch(newBranch)

                // Jika ada pesan-pesan yang terkait langsung saat pembuatan, hubungkan
                if (initialMessageIds.isNotEmpty()) {
                    branchRepository.linkMessagesToBranch(initialMessageIds, branchId)
                }

                _creationState.value = BranchCreationState.Success(branchId)
                // onSuccess runs inside the try on viewModelScope after Success is published. If
                // the callback throws, the catch overwrites Success with Error.
                onSuccess?.invoke(branchId)
            } catch (e: Exception) {
                // If the exception has no localized message, the fixed fallback text is used
                // instead.
                _creationState.value = BranchCreationState.Error(e.localizedMessage ?: "Gagal membuat branch topik")
            }
        }
    }

    /**
     * Mereset keadaan pembuatan branch
     */
    fun resetCreationState() {
        // This returns the state to Idle so the next createBranch starts clean and an earlier
        // Success or Error is not handled twice.
        _creationState.value = BranchCreationState.Idle
    }

    /**
     * Update persentase penyelesaian diskusi grup
     */
    fun updateBranchProgress(branchId: String, progress: Int) {
        viewModelScope.launch {
            try {
                // The progress value is passed to the repository unchanged; this method does no
                // range checking.
                branchRepository.updateBranchProgress(branchId, progress)
            } catch (e: Exception) {
                // no-op
            }
        }
    }

    /**
     * Hubungkan pesan-pesan ke dalam Branch tertentu
     */
    fun linkMessagesToBranch(messageIds: List<String>, branchId: String) {
        viewModelScope.launch {
            try {
                branchRepository.linkMessagesToBranch(messageIds, branchId)
            } catch (e: Exception) {
                // no-op
            }
        }
    }

    /**
     * Lepaskan relasi pesan-pesan dari Branch tertentu
     */
    fun unlinkMessagesFromBranch(messageIds: List<String>, branchId: String) {
        viewModelScope.launch {
            try {
                branchRepository.unlinkMessagesFromBranch(messageIds, branchId)
            } catch (e: Exception) {
                // no-op
            }
        }
    }

    companion object {
        /** Builds the ViewModel on the app's one database: `viewModel(factory = BranchViewModel.Factory)`. */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // APPLICATION_KEY is present when the ViewModelProvider comes from an activity or
                // fragment. If it is absent, checkNotNull throws IllegalStateException.
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                // The repository is built from the database's branchDao, so every BranchViewModel
                // created by this factory shares that database instance.
                BranchViewModel(BranchRepository(AppDatabase.getInstance(app).branchDao()))
            }
        }
    }
}
