package com.lormedor.ocremote.ui.components

/** Phase of the connect orb: idle, trying to connect, connected, or the server stopped. */
enum class HeroPhase { Idle, Connecting, Connected, Stopped }
