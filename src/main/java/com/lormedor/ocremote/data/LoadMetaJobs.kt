/*
 * Starts the provider, agent and command loads for one directory as three concurrent child
 * coroutines in the receiver scope, each handing its result to its own setter.
 */
package com.lormedor.ocremote.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadMetaJobs(state: AppState, dir: String, setProviders: (ProvidersInfo?) -> Unit, setAgents: (List<AgentInfo>) -> Unit, setCommands: (List<CommandInfo>) -> Unit): Job {
    launch { loadProviders(state, dir, setProviders) }
    launch { loadAgents(state, dir, setAgents) }
    // Only the commands job is returned, so joining or cancelling it does not wait for or stop the
    // other two.
    return launch { loadCommands(state, dir, setCommands) }
}
