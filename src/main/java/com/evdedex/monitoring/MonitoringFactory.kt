package com.evdedex.monitoring

import com.evdedex.infra.model.LPWelcomeMessage

/**
 * Holds the monitoring (engagement) part of the SDK of the process.
 */
object MonitoringFactory {

    /**
     * One instance for the whole process.
     */
    @JvmStatic
    val monitoring = Monitoring()
}

/**
 * The state of monitoring the conversation uses: whether it has been initialized, and the
 * welcome message an engagement gave each brand (brand id to message).
 */
class Monitoring {

    /**
     * Each field is volatile on its own. A reader may see initialized as true while the map is
     * still null, which the callers' null checks cover.
     */
    @Volatile
    var initialized: Boolean = false

    @Volatile
    var welcomeMessageMap: Map<String, LPWelcomeMessage>? = null
}
