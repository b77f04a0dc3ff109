package com.lormedor.ocremote.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lormedor.ocremote.App
import com.lormedor.ocremote.cloud.Diag
import com.lormedor.ocremote.cloud.FileShare
import com.lormedor.ocremote.ui.components.LocalOpenSession
import com.lormedor.ocremote.update.UpdateDialogHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun AppNav(deepLink: MutableStateFlow<Pair<String, String>?>) {
    // Bumping epoch rebuilds the whole screen tree from scratch (keyed via `key()`
    // below); AppScreens asks for this when it finds its back stack lost.
    var epoch by remember { mutableIntStateOf(0) }
    key(epoch) { AppScreens(deepLink = deepLink, onLost = { epoch++ }) }
}

// Goes back one screen, or to home when nothing is below the given entry.
fun appScreensBack(nav: NavHostController, from: NavBackStackEntry) {
    // Acts only while `from` is still the top entry, so a second tap during the pop animation,
    // or a call from a screen already left, pops nothing more.
    if (nav.currentBackStackEntry?.id != from.id) return
    if (nav.previousBackStackEntry != null) nav.popBackStack()
    else if (from.destination.route != "home") nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } }
}

@Composable
private fun AppScreens(deepLink: MutableStateFlow<Pair<String, String>?>, onLost: () -> Unit) {
    val app = App.instance
    // Created inside AppNav's `key(epoch)`, so each rebuild gets a fresh controller and back stack
    // rather than the lost one.
    val nav = rememberNavController()

    // Nav-loss guard: once a screen has been shown, the back stack should never be
    // empty. If it is empty for two consecutive samples, the screens were lost;
    // report it and ask AppNav to rebuild the subtree.
    LaunchedEffect(Unit) {
        var emptyRuns = 0
        var seen = ""
        while (true) {
            delay(700)
            val now = nav.currentBackStackEntry
            // `seen` stays empty until some entry has a route, so the empty stack before the first
            // screen never counts as a loss.
            if (now != null) { seen = now.destination.route ?: ""; emptyRuns = 0 }
            else if (seen.isNotEmpty()) {
                // At 700 ms per sample, two empty samples in a row means about 1.4 s of emptiness,
                // so a brief gap during a transition does not trigger a rebuild.
                emptyRuns++
                if (emptyRuns >= 2) { Diag.report("nav-lost", "The screens were lost after $seen", ""); onLost(); return@LaunchedEffect }
            }
        }
    }
    // Start destination is chosen once, from the login / phone-mode / config state
    val startDest = remember {
        // Order matters: login outranks phone mode, and phone mode outranks a missing connection
        // config.
        when {
            app.cloud.needsLogin -> "login"
            app.store.phoneMode.value ->
                if (app.local.installed) "home" else "local"
            app.store.config.value == null -> "connect"
            else -> "home"
        }
    }

    // The empty default lets routes such as "files" be opened without a dir.
    val dirArg = listOf(navArgument("dir") { type = NavType.StringType; defaultValue = "" })
    CompositionLocalProvider(
        LocalOpenSession provides { id, dir -> nav.navigate(Routes.session(id, dir)) },
    ) {
    NavHost(
        navController = nav,
        startDestination = startDest,
        // A push slides in from the right and fades in; a back-pop slides out to the
        // right and fades out. The other side of each transition only fades.
        enterTransition = {
            slideInHorizontally(initialOffsetX = { it / 5 }) + fadeIn()
        },
        exitTransition = { fadeOut() },
        popEnterTransition = { fadeIn() },
        popExitTransition = {
            slideOutHorizontally(targetOffsetX = { it / 5 }) + fadeOut()
        },
    ) {
        composable("login") { LoginRoute(app, nav)(this, it) }
        cloudHistoryScreenRoute(nav, ::appScreensBack)
        composable("connect") { ConnectRoute(nav, app)(this, it) }
        composable("home") { HomeRoute(nav)(this, it) }
        composable("connections") { ConnectionsRoute(it, nav) }
        composable("connectors") { ConnectorsRoute(it, nav) }
        // "on" = this phone or the paired computer
        composable("file?path={path}&on={on}", arguments = listOf(navArgument("path") { type = NavType.StringType; defaultValue = "" }, navArgument("on") { type = NavType.StringType; defaultValue = "phone" })) { FileViewerRoute(it, nav) }
        composable("design?id={id}&on={on}", arguments = listOf(navArgument("id") { type = NavType.StringType; defaultValue = "" }, navArgument("on") { type = NavType.StringType; defaultValue = "phone" })) { DesignEditorRoute(nav, ::appScreensBack)(this, it) }
        composable("designs") { DesignsRoute(nav, ::appScreensBack)(this, it) }
        composable("psync") { ProjectSyncRoute(nav, app, ::appScreensBack)(this, it) }
        composable("claude") { ClaudeRoute(nav, ::appScreensBack)(this, it) }
        composable("remote") { RemoteRoute(nav, ::appScreensBack)(this, it) }
        // content shared into the app from another app
        sharedScreenRoute(nav, ::appScreensBack)
        projectScreenRoute(nav, ::appScreensBack)
        activityScreenRoute(nav, ::appScreensBack)
        agentsScreenRoute(nav, ::appScreensBack)
        composable(
            "session/{id}?dir={dir}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
            ) + dirArg,
        ) { SessionRoute(nav)(this, it) }
        composable(
            "diff/{id}?dir={dir}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
            ) + dirArg,
        ) { DiffRoute(nav)(this, it) }
        composable("files?dir={dir}", arguments = dirArg) { FilesRoute(nav)(this, it) }
        composable("browse") { BrowseRoute(nav)(this, it) }
        // the phone's own engine
        composable("local") { LocalRoute(nav)(this, it) }
        composable("settings") { SettingsRoute(nav, app)(this, it) }
    }
    }

    // In-app updater dialog
    UpdateDialogHost()

    // Opens the shared-content screen when a file share arrives
    LaunchedEffect(Unit) {
        FileShare.open.collect { open ->
            if (open) {
                // The flag is cleared even when login is still needed, so that share is dropped,
                // not opened later.
                FileShare.open.value = false
                if (!app.cloud.needsLogin) nav.navigate("shared")
            }
        }
    }

    // Routes requested from elsewhere in the app
    LaunchedEffect(Unit) {
        app.openRoute.collect { route ->
            if (!route.isNullOrEmpty()) {
                // Clearing first lets the same route be requested again, since a StateFlow does
                // not re-emit an unchanged value.
                app.openRoute.value = null
                nav.navigate(route)
            }
        }
    }

    // Deep links carrying a session id and its directory
    LaunchedEffect(Unit) {
        deepLink.collect { link ->
            val (id, dir) = link ?: return@collect
            // The link stays set while login is needed; a StateFlow hands its current value to a
            // new collector, for example after a rebuild.
            if (app.cloud.needsLogin) return@collect
            deepLink.value = null
            nav.navigate(Routes.session(id, dir))
        }
    }
}
