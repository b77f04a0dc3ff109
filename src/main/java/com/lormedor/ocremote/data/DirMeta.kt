package com.lormedor.ocremote.data

/** Providers, agents and commands known for a directory. */
data class DirMeta(
    val providers: ProvidersInfo?,
    val agents: List<AgentInfo>,
    val commands: List<CommandInfo>,
)
