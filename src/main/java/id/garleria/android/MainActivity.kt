/*
 * Builds the app's single activity and the whole Compose UI inside it: theme, bottom tabs,
 * navigation graph, call overlays and an update dialog. MainActivity initializes ChatRepository
 * once, then reads its theme mode to choose light or dark colours. GarleriaApp picks the start
 * screen from the stored session and runs the update check when it first enters composition. It
 * also collects the repository's call state and shows the matching overlays above whatever route
 * is current. Update progress flows from UpdateManager into three remembered MutableState holders,
 * which the LaunchedEffect, the download callback and UpdateDialog all share.
 */
package id.garleria.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.navArgument
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.data.update.UpdateManager
import id.garleria.android.data.update.UpdateState
import id.garleria.android.data.update.VersionInfo
import id.garleria.android.ui.components.CallOverlay
import id.garleria.android.ui.components.IncomingCallDialog
import id.garleria.android.ui.components.UpdateDialog
import id.garleria.android.ui.screens.ChatDetailScreen
import id.garleria.android.ui.screens.DiscoverScreen
import id.garleria.android.ui.screens.HomeScreen
import id.garleria.android.ui.screens.LoginScreen
import id.garleria.android.ui.screens.ProfileScreen
import id.garleria.android.ui.screens.SettingsScreen
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme
import kotlinx.coroutines.launch

/**
 * Each route string is used both to declare a destination in the NavHost and in the navigate
 * calls, so the two must match exactly; Navigation Compose rejects a route that no destination in
 * the graph declares.
 */
const val ROUTE_LOGIN = "login"
const val ROUTE_HOME = "home"
const val ROUTE_DISCOVER = "discover"
const val ROUTE_PROFILE = "profile"
/**
 * Callers fill the placeholder by text replacement, so conversation id "abc" becomes the route
 * "chat/abc", and the chat destination reads "abc" back as its string argument.
 */
const val ROUTE_CHAT = "chat/{conversationId}"
const val ROUTE_SETTINGS = "settings"

/**
 * Every screen handled here is a navigation destination inside this one activity, not a separate
 * activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before any screen: calls, sounds and the theme setter read the repository's context.
        // Once per process: initialize registers listeners and collectors.
        if (ChatRepository.appContext == null) ChatRepository.initialize(applicationContext)
        setContent {
            // collectAsState with no initial value needs a StateFlow, so the current mode is known
            // on the first frame, and each later change recomposes GarleriaTheme with the new
            // darkness.
            val themeMode by ChatRepository.themeMode.collectAsState()
            // SYSTEM reads the device setting during composition, so a system dark-mode switch
            // recomposes the theme just as a change of themeMode does.
            val darkTheme = when (themeMode) {
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
                AppThemeMode.LIGHT -> false
                AppThemeMode.DARK -> true
            }
            // The theme wraps the entire tree, so every screen, the bottom bar and all overlays
            // read the same colour scheme.
            GarleriaTheme(darkTheme = darkTheme) {
                ChatFlowApp()
            }
        }
    }
}

/** A tab of the bottom navigation bar. */
data class BottomNavDestination(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
)

/**
 * Delegates straight to GarleriaApp, so both entry names render the same tree.
 */
@Composable
fun ChatFlowApp() {
    GarleriaApp()
}

/**
 * Top-level composable that checks for updates on launch.
 */
@Composable
fun GarleriaApp() {
    // The coroutine scope is tied to this composition, and its jobs are cancelled when GarleriaApp
    // leaves it; the download started from the update dialog relies on this scope.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new UpdateManager is built only when LocalContext changes, not on
    // each recomposition.
    val updateManager = remember(context) { UpdateManager(context) }
    // These holders use plain remember, so they survive recomposition but reset when the activity
    // is recreated; the LaunchedEffect then runs again and checks for an update afresh.
    val updateState = remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    val availableVersionInfo = remember { mutableStateOf<VersionInfo?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }

    // Check for updates on launch
    LaunchedEffect(Unit) {
        // This runs once while GarleriaApp stays composed. Every emitted state is stored so the
        // dialog can show progress.
        updateManager.checkForUpdate().collect { state ->
            setUpdateState(updateState, state)
            // Only Available opens the dialog; every other state is still stored, so an open
            // dialog can show download or error progress through updateState.
            when (state) {
                is UpdateState.Available -> {
                    // The dialog condition needs both this flag and a non-null version, so the
                    // dialog is drawn only once both writes are in.
                    setShowUpdateDialog(showUpdateDialog, true)
                    setAvailableVersionInfo(availableVersionInfo, state.version)
                }
                else -> {}
            }
        }
    }

    // Determine initial destination based on saved session
    val tokenStore = remember { TokenStore(context) }
    // Remembered without keys, so the session is read once; signing in or out later changes the
    // route through navigation, never through this value. A stored token with a null or empty
    // username still counts as no session and starts at Login.
    val hasSession = remember {
        !tokenStore.getToken().isNullOrEmpty() && !tokenStore.getUsername().isNullOrEmpty()
    }
    // NavHost uses this as its start destination when the graph is first built; a later change of
    // hasSession would not move the user.
    val initialDestination = if (hasSession) ROUTE_HOME else ROUTE_LOGIN

    val navController = rememberNavController()
    // Signing out leaves Login alone on the stack, so Back can't return to a signed-in screen
    val showLoginSignedOut = { navController.navigate(ROUTE_LOGIN) { popUpTo(navController.graph.id) { inclusive = true } } }
    // Both flows come from ChatRepository, and the overlays below are driven by them alone, so a
    // call appears over any route, Login included.
    val activeCall by ChatRepository.activeCall.collectAsState()
    val incomingCall by ChatRepository.incomingCall.collectAsState()
    // Reading the back stack as state recomposes the bar on each navigation. The route is the
    // declared pattern, so an open chat reports "chat/{conversationId}", not "chat/abc".
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val currentRoute = currentDestination?.route

    // The tabs appear left to right in list order. The testTag strings give UI tests a fixed
    // handle on each tab.
    val bottomNavDestinations = listOf(
        BottomNavDestination(ROUTE_HOME, "Chat", Icons.Filled.Chat, Icons.Outlined.Chat, "bottom_nav_chat"),
        BottomNavDestination(ROUTE_DISCOVER, "Discover", Icons.Filled.Explore, Icons.Outlined.Explore, "bottom_nav_discover"),
        BottomNavDestination(ROUTE_PROFILE, "Profile", Icons.Filled.Person, Icons.Outlined.Person, "bottom_nav_profile")
    )

    // Show bottom nav ONLY on main-tab routes (hidden on chat, settings, login, etc.)
    val showBottomNav = currentRoute in listOf(
        ROUTE_HOME,
        ROUTE_DISCOVER,
        ROUTE_PROFILE
    )

    // Scaffold measures the bottom bar and passes its height in paddingValues. The content Box
    // applies that padding, so screens are not drawn under the bar; when the bar is hidden, the
    // padding drops.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (showBottomNav) {
                // The horizontal padding insets the bar from the screen edges, so it floats as a
                // rounded pill instead of spanning the full width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The Surface draws the pill's background, shadow and primary-tinted border;
                    // the NavigationBar inside is transparent, so this colour shows through.
                    Surface(
                        modifier = Modifier
                            .padding(vertical = 4.dp),
                        shape = RoundedCornerShape(36.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                        shadowElevation = 16.dp,
                        tonalElevation = 10.dp,
                        border = BorderStroke(1.5.dp, GarleriaPrimary.copy(alpha = 0.25f))
                    ) {
                        // A transparent container and zero tonal elevation stop NavigationBar
                        // painting a second rectangular background over the rounded Surface.
                        NavigationBar(
                            modifier = Modifier
                                .height(78.dp)
                                .testTag("main_bottom_nav_bar"),
                            containerColor = Color.Transparent,
                            tonalElevation = 0.dp
                        ) {
                        // The composable calls in this loop are remembered by position, so each
                        // tab keeps its own scale animation as long as the list order stays fixed.
                        bottomNavDestinations.forEach { destination ->
                            val selected = currentDestination?.hierarchy?.any {
                                // hierarchy yields the destination and then its parent graphs, so
                                // a match on any of them selects the tab; comparing with true
                                // turns a null destination into false.
                                it.route == destination.route
                            } == true
                            // The selected tab's icon grows to 1.35 times its size over 300 ms,
                            // and a deselected one shrinks back to 1.0, easing with FastOutSlowIn.
                            val iconScale by animateFloatAsState(
                                targetValue = if (selected) 1.35f else 1.0f,
                                animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
                                label = "nav_icon_scale"
                            )
                            NavigationBarItem(
                                selected = selected,
                                onClick = {
                                    if (!selected) {
                                        // The selected check makes a tap on the current tab do
                                        // nothing rather than navigate to the same route again.
                                        navController.navigate(destination.route) {
                                            // Home is the root of every signed-in stack, whether
                                            // the app started there or at Login (which signing in
                                            // pops). Popping to it with saveState, plus launchSingleTop
                                            // and restoreState, keeps one copy of each tab and
                                            // brings back that tab's saved stack when it is
                                            // selected again.
                                            popUpTo(ROUTE_HOME) {
                                                saveState = true
                                            }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    }
                                },
                                icon = {
                                    Crossfade(
                                        targetState = selected,
                                        animationSpec = tween(durationMillis = 280),
                                        label = "icon_morph"
                                    ) { isSelected ->
                                        Icon(
                                            imageVector = if (isSelected) destination.selectedIcon else destination.unselectedIcon,
                                            contentDescription = destination.label,
                                            modifier = Modifier
                                                .size(28.dp)
                                                .scale(iconScale)
                                        )
                                    }
                                },
                                modifier = Modifier.testTag(destination.testTag),
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = GarleriaPrimary,
                                    indicatorColor = GarleriaPrimary.copy(alpha = 0.16f),
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                                )
                            )
                        }
                    }
                    }
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Forward navigation slides the new screen in from 18% of the width to the right while
            // the old one slides 18% to the left, both fading over 400 ms; on a 1080 px wide
            // screen the offset is (1080 × 0.18).toInt() = 194 px. Pops mirror these directions.
            NavHost(
                navController = navController,
                startDestination = initialDestination,
                modifier = Modifier.fillMaxSize(),
                enterTransition = {
                    slideInHorizontally(
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        initialOffsetX = { (it * 0.18f).toInt() }
                    ) + fadeIn(animationSpec = tween(400))
                },
                exitTransition = {
                    slideOutHorizontally(
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        targetOffsetX = { (-it * 0.18f).toInt() }
                    ) + fadeOut(animationSpec = tween(400))
                },
                popEnterTransition = {
                    slideInHorizontally(
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        initialOffsetX = { (-it * 0.18f).toInt() }
                    ) + fadeIn(animationSpec = tween(400))
                },
                popExitTransition = {
                    slideOutHorizontally(
                        animationSpec = tween(400, easing = FastOutSlowInEasing),
                        targetOffsetX = { (it * 0.18f).toInt() }
                    ) + fadeOut(animationSpec = tween(400))
                }
            ) {
                // ─── Main Tab Destinations ────────────────────────────

                composable(ROUTE_HOME) {
                    // Chat, Settings and Profile are each pushed above Home, so Back returns to
                    // Home. Opening Profile this way also makes the bar mark the Profile tab,
                    // since the current route is then profile.
                    HomeScreen(
                        onChatClick = { conversationId ->
                            navController.navigate(ROUTE_CHAT.replace("{conversationId}", conversationId))
                        },
                        onSettingsClick = {
                            navController.navigate(ROUTE_SETTINGS)
                        },
                        onLogout = {
                            showLoginSignedOut()
                        },
                        onProfileClick = {
                            navController.navigate(ROUTE_PROFILE)
                        }
                    )
                }

                // Discover is reached only through its tab, so its entry sits above the Home root
                // that tab navigation pops to.
                composable(ROUTE_DISCOVER) {
                    DiscoverScreen(
                        onChatClick = { conversationId ->
                            navController.navigate(ROUTE_CHAT.replace("{conversationId}", conversationId))
                        },
                        onSettingsClick = {
                            navController.navigate(ROUTE_SETTINGS)
                        }
                    )
                }

                // The trailing Modifier and false are positional arguments to ProfileScreen; what
                // they control is set inside that screen.
                composable(ROUTE_PROFILE) {
                    ProfileScreen(
                        onBackClick = {
                            if (!navController.popBackStack()) {
                                // popBackStack returns false when nothing could be popped, as when
                                // Profile is the only entry. Home is then opened, popping to the
                                // graph's start destination with state saved and without stacking
                                // a duplicate Home.
                                navController.navigate(ROUTE_HOME) {
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                }
                            }
                        },
                        onLogout = { showLoginSignedOut() },
                        Modifier,
                        false
                    )
                }

                // ─── Detail / Standalone Routes ──────────────────────

                composable(
                    route = ROUTE_CHAT,
                    arguments = listOf(
                        navArgument("conversationId") { type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    val conversationId = backStackEntry.arguments?.getString("conversationId") ?: ""
                    // A missing argument falls back to an empty string, so ChatDetailScreen always
                    // gets a non-null id; its back action simply pops to the screen that opened
                    // the chat.
                    ChatDetailScreen(
                        conversationId = conversationId,
                        onNavigateBack = { navController.popBackStack() }
                    )
                }

                // Opening Profile from Settings pushes another Profile entry over Settings, so
                // Back from that Profile returns to Settings.
                composable(ROUTE_SETTINGS) {
                    SettingsScreen(
                        onNavigateBack = { navController.popBackStack() },
                        onLogout = { showLoginSignedOut() },
                        onNavigateToProfile = { navController.navigate(ROUTE_PROFILE) }
                    )
                }

                // On success Login is removed with inclusive, so Home becomes the stack's root and
                // Back from Home cannot reach Login; the tab navigation's popUpTo(ROUTE_HOME)
                // depends on this.
                composable(ROUTE_LOGIN) {
                    LoginScreen(
                        onNavigateBack = { navController.popBackStack() },
                        onLoginSuccess = {
                            navController.navigate(ROUTE_HOME) {
                                popUpTo(ROUTE_LOGIN) { inclusive = true }
                            }
                        }
                    )
                }
            }

            // ─── Incoming Call Dialog (global overlay) ─────────────
            incomingCall?.let { callData ->
                IncomingCallDialog(
                    callerName = callData.callerName,
                    callerAvatar = callData.callerAvatar,
                    callType = callData.callType,
                    onAccept = { ChatRepository.acceptIncomingCall() },
                    onDecline = { ChatRepository.declineIncomingCall() }
                )
            }

            // ─── Call State Overlay ────────────────────────────────────
            if (activeCall != null) {
                // A property read through a delegate cannot be smart cast, so the null check above
                // is repeated with !!. Box children are drawn in order, so this overlay lies above
                // the NavHost.
                CallOverlay(callSession = activeCall!!)
            }

            // ─── Update Dialog (global overlay) ──────────────────────
            if (showUpdateDialog.value && availableVersionInfo.value != null) {
                // Dismissing only clears the flag and keeps the version info. The check ran once,
                // so the dialog does not return while GarleriaApp stays composed.
                UpdateDialog(
                    versionInfo = availableVersionInfo.value!!,
                    updateState = updateState.value,
                    onDownload = {
                        scope.launch {
                            // The version is read again when the click runs, and the download
                            // stops early if it has since become null.
                            val info = availableVersionInfo.value ?: return@launch
                            // The collection runs in the composition's scope and is cancelled when
                            // GarleriaApp leaves. Each click starts a new collection that writes
                            // into the same updateState.
                            updateManager.downloadUpdate(info).collect { state ->
                                setUpdateState(updateState, state)
                            }
                        }
                    },
                    onInstall = { file ->
                        updateManager.installApk(file)
                    },
                    onDismiss = { setShowUpdateDialog(showUpdateDialog, false) }
                )
            }
        }
    }
}

// Helper functions for callbacks outside @Composable
private fun setUpdateState(state: MutableState<UpdateState>, newState: UpdateState) {
    // Writing value from a plain lambda or coroutine still notifies Compose, so every composable
    // that reads this state, such as UpdateDialog, recomposes with the new stage.
    state.value = newState
}

/**
 * Stores the version offered by the check; the dialog reads it both for display and when a
 * download starts.
 */
private fun setAvailableVersionInfo(state: MutableState<VersionInfo?>, info: VersionInfo) {
    state.value = info
}

/**
 * Both the check's Available state and the dialog's dismiss go through here, so the one flag
 * controls whether the dialog is drawn.
 */
private fun setShowUpdateDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}
