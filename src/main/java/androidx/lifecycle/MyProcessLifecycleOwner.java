/*
 * Turns per-activity callbacks into one process-wide lifecycle. Two counters track how many
 * activities are started and resumed, and only their 0→1 and 1→0 transitions are forwarded to the
 * shared LifecycleRegistry. init must run once the Application exists and before activities start,
 * or their starts go uncounted. get returns null until init has run.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lifecycle of the whole app process: ON_CREATE once attached, ON_START/ON_RESUME when the first
 * activity starts/resumes, ON_PAUSE/ON_STOP when the last one pauses/stops.
 */
public class MyProcessLifecycleOwner implements LifecycleOwner, Application.ActivityLifecycleCallbacks {

    private static volatile MyProcessLifecycleOwner instance;

    private final LifecycleRegistry registry = new LifecycleRegistry(this);
    private int startedCount = 0;
    private int resumedCount = 0;

    public static MyProcessLifecycleOwner get() {
        return instance;
    }

    /**
     * Attaches a new owner to the application's activity callbacks; call it on the main thread.
     */
    public static void init(Application application) {
        MyProcessLifecycleOwner owner = new MyProcessLifecycleOwner();
        // Moving the registry to CREATED before registering means the first ON_START lands on a
        // registry that is already created.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        application.registerActivityLifecycleCallbacks(owner);
        // Published last, so get never returns an owner whose callbacks are not yet registered.
        instance = owner;
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedCount == 1) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (++resumedCount == 1) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (--resumedCount == 0) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // With two activities started, their stops take the count from 2 to 1 (no event) and then
        // from 1 to 0, which emits ON_STOP.
        if (--startedCount == 0) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
