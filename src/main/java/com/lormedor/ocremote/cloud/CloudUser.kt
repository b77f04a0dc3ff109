/*
 * Carries an email with an optional name and avatar URL, compared by value as a data class.
 */
package com.lormedor.ocremote.cloud

data class CloudUser(val email: String, val name: String?, val avatarUrl: String?)
