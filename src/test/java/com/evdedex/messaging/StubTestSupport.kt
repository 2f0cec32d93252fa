package com.evdedex.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evdedex.api.EvdeDexCallback
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.database.DataBaseExecutor
import com.evdedex.stubs.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/*
 * Helpers of the tests that run the SDK against the stub server: the app's callback recording the
 * SDK's events as lines, the start, and waits that run the main looper, where the SDK posts its
 * broadcasts and some events.
 */

/** Records errors and connections; a test overrides what else it follows. */
open class RecordingCallback(val events: BlockingQueue<String>) : EvdeDexCallback {
    override fun onConversationStarted(convData: LPConversationData?) {}
    override fun onConversationResolved(convData: LPConversationData?) {}
    override fun onConversationMarkedAsUrgent() {}
    override fun onConversationMarkedAsNormal() {}
    override fun onOfflineHoursChanges(isOfflineHoursOn: Boolean) {}
    override fun onAgentTyping(isTyping: Boolean) {}
    /**
     * Only task errors, socket errors and connections become lines; every other event is ignored
     * unless a test overrides it.
     */
    override fun onTaskError(type: TaskType?, lpError: LpError?, message: String?) { events.add("error $type") }
    override fun onSocketTaskError(type: SocketTaskType?, message: String?) { events.add("socket error $type") }
    override fun onError(lpError: LpError?, message: String?) {}
    override fun onConnected(brandId: String?) { events.add("connected $brandId") }
}

/** The SDK's controller, started with the app's callback, and its service lookups at the stub if one is given. */
fun startMessaging(stub: StubServer?, callback: EvdeDexCallback): Messaging {
    // The stub's certificate is trusted before anything connects, so its TLS endpoints are
    // accepted.
    stub?.useAsJvmTrustStore()
    // The lookup domain is pointed at the stub before init, ahead of any lookup the SDK makes.
    stub?.let { LptagEnvironment.setLptagDomain(it.domain()) }
    val messaging = MessagingFactory.getInstance().controller
    messaging.init(RuntimeEnvironment.getApplication())
    messaging.setCallback(callback)
    return messaging
}

/** Waits, running the main looper, until the value is neither null nor false; 15 s at most. */
fun <T> waitFor(what: String, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        // Runs what was posted to the main looper; broadcasts and events posted there would
        // otherwise never arrive while the test thread waits.
        ShadowLooper.idleMainLooper()
        // A Boolean false counts as not yet. A Boolean wait therefore returns true, and any other
        // value returns on its first non-null.
        value()?.takeIf { it != false }?.let { return it }
        Thread.sleep(20)
    }
    // Reached after 15 s; the message names what was awaited.
    throw AssertionError("timed out waiting for $what")
}

/** Waits until the database thread has run what was queued before. */
fun drainDatabase() {
    val done = CountDownLatch(1)
    // The latch task is queued behind earlier work, so it counts down only after that work has run
    // on the database thread.
    DataBaseExecutor.execute { done.countDown() }
    // Fails the test if the database thread is still busy after 10 s.
    assertTrue(done.await(10, TimeUnit.SECONDS))
}

/** The next line in the queue. */
fun <T> BlockingQueue<T>.next(): T = waitFor("the next event") { poll(50, TimeUnit.MILLISECONDS) }

/** Each broadcast of those actions from now on, in order. */
fun listen(vararg actions: String): List<Intent> {
    // The receiver adds on the main looper while the test thread reads, so the list must allow
    // both at once.
    val received = CopyOnWriteArrayList<Intent>()
    val filter = IntentFilter()
    actions.forEach { filter.addAction(it) }
    // Only broadcasts sent after registration are recorded.
    RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            received += intent
        }
    }, filter)
    return received
}

/** The broadcast of that action at that place among them, waited for. */
fun List<Intent>.await(action: String, index: Int = 0): Intent =
    waitFor(action) { filter { it.action == action }.getOrNull(index) }
