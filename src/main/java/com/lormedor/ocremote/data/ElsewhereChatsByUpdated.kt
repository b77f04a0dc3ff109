/*
 * Sorts chats so the most recently updated session comes first.
 */
package com.lormedor.ocremote.data

internal val elsewhereChatsByUpdated = compareByDescending<ElsewhereChat> { it.session.updated }
