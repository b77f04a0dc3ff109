package com.lormedor.ocremote.data

// Suspends until Elsewhere is poked.
internal suspend fun awaitPoke() { Elsewhere.poke.receive() }
