package com.lormedor.ocremote.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.lormedor.ocremote.data.ProjectInfo
import com.lormedor.ocremote.data.SessionInfo
import com.lormedor.ocremote.ui.components.appear
import com.lormedor.ocremote.ui.components.prettyPath

@Composable
internal fun LazyItemScope.ProjectItem(
    top: List<SessionInfo>,
    project: ProjectInfo,
    index: Int,
    seen: MutableSet<Any>,
    statuses: State<Map<String, String>>,
    sessionCount: Map<String, Int>,
    onProject: (String) -> Unit,
    home: State<String>,
    removeProject: MutableState<ProjectInfo?>,
    ) {
        // Counts sessions in this project's directory with status "busy" or "retry". Sessions
        // missing from statuses are not counted.
        val busyHere = top.count {
            it.directory == project.dir &&
                (statuses.value[it.id] == "busy" || statuses.value[it.id] == "retry")
        }
        // The "p_" prefix keeps project keys apart from the "pg_" group keys in the shared seen
        // set.
        Box(
            modifier = Modifier
                .animateItem()
                .appear("p_" + project.id + project.dir, index, seen)
        ) {
            // A directory missing from sessionCount shows 0. Long press only stores the project in
            // removeProject.
            ProjectCard(
                project = project,
                name = project.dir.prettyPath(home.value),
                sessionCount = sessionCount[project.dir] ?: 0,
                busyCount = busyHere,
                onLongPress = { removeProject.value = project },
                onClick = { onProject(project.dir) }
            )
        }
}
