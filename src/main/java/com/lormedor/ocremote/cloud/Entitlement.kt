package com.lormedor.ocremote.cloud

import com.lormedor.ocremote.data.b
import com.lormedor.ocremote.data.l
import com.lormedor.ocremote.data.s
import kotlinx.serialization.json.JsonObject

/**
 * Trial / subscription state as returned by the cloud.
 *
 * [locked] is the actual gate: it is true only when [enforce] is set and the
 * entitlement is not [active].
 */
data class Entitlement(
    val plan: String?,
    val planEndsAt: String?,
    val trialEndsAt: String?,
    val trialDaysLeft: Int,
    val active: Boolean,
    val enforce: Boolean,
) {
    val locked: Boolean get() = enforce && !active

    companion object {
        /**
         * A null object or missing fields default to active and not enforced, so locked is false;
         * a missing trialDaysLeft reads as 0.
         */
        fun parse(json: JsonObject?): Entitlement = Entitlement(
            plan = json?.s("plan"),
            planEndsAt = json?.s("planEndsAt"),
            trialEndsAt = json?.s("trialEndsAt"),
            trialDaysLeft = json?.l("trialDaysLeft")?.toInt() ?: 0,
            active = json?.b("active") ?: true,
            enforce = json?.b("enforce") ?: false,
        )
    }
}
