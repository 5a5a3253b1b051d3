package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start: Robolectric only records the PrpServices
 * intents the app starts, so this runs them as the IntentService would, delivers the local
 * broadcasts on the main looper, and moves the clock on for the delayed status polls.
 */
public final class AndroidHost {

    private static StubServer standIn;

    private AndroidHost() {
    }

    /**
     * Starts the stand-in server once and points the app's URL settings at it. Each test has a new
     * application, so the library's singletons start again as in a new process.
     */
    public static synchronized StubServer start() throws IOException {
        // The server and URL properties are set once per JVM; the manager reset below runs on
        // every call.
        if (standIn == null) {
            standIn = new StubServer(0, false);
            standIn.start();
            System.setProperty("prp.url", standIn.url());
            System.setProperty("notify.url", standIn.url());
        }
        // The previous test's receiver is unregistered so it cannot pick up broadcasts meant for
        // this test.
        PrpManager manager = PrpManager.instance;
        if (manager != null && manager.registered) {
            manager.broadcastManager.unregisterReceiver(manager.receiver);
        }
        // Nulled so the next initialize builds a new manager.
        PrpManager.instance = null;
        return standIn;
    }

    /**
     * Runs until no service intent, broadcast or delayed poll is pending.
     */
    public static void runUntilIdle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        ServiceController<PrpServices> service = null;

        // The round limit turns an endless poll loop into a failure instead of a hung test.
        for (int round = 0; round < 1000; round++) {
            // Pending broadcasts go out first; their receivers may start more service intents.
            mainLooper.idle();
            Intent intent = application.getNextStartedService();
            if (intent != null) {
                // One service instance handles intents until none are left, as an IntentService
                // does.
                if (service == null) {
                    service = Robolectric.buildService(PrpServices.class).create();
                }
                service.get().onHandleIntent(intent);
            } else if (service != null) {
                // the IntentService stops once its queue is empty
                service.destroy();
                service = null;
            } else {
                // The clock moves on to the nearest delayed poll only when nothing else is
                // pending.
                Long delay = nextDelayedPoll();
                if (delay == null) {
                    return;
                }
                // A task already overdue gives a negative delay, so the delay is clamped to zero.
                mainLooper.idleFor(Duration.ofMillis(Math.max(delay, 0)));
                // Delayed polls sit on loopers other than main, so they run only after the clock
                // has moved.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                }
            }
        }
        throw new AssertionError("the services never became idle");
    }

    private static Long nextDelayedPoll() {
        Long next = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            long when = shadowOf(looper).getNextScheduledTaskTime().toMillis();
            // A time of zero means that looper has nothing scheduled.
            if (looper != Looper.getMainLooper() && when > 0) {
                // A poll due at uptime 13000 with the clock at 10000 gives a delay of 3000.
                long delay = when - SystemClock.uptimeMillis();
                next = next == null ? delay : Math.min(next, delay);
            }
        }
        return next;
    }
}
