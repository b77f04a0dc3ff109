package com.lormedor.ocremote.jobs

/**
 * The jobs and departments App prefetches when it comes to the foreground. Nothing in the
 * app names a source for them or reads the results, so both calls have nothing to fetch.
 */
object LabsRepo {
    fun getJobs() {}
    fun getDepartments() {}
}
