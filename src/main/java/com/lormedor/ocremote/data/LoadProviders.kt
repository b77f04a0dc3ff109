/*
 * Fetches providers for a directory, passing null to the setter when the call throws.
 */
package com.lormedor.ocremote.data

internal suspend fun loadProviders(state: AppState, dir: String, set: (ProvidersInfo?) -> Unit) =
    set(runCatching { state.api.providers(dir) }.getOrNull())
