package com.ixlerel.dev14664.app790259;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test-side host: does the system's part for services under Robolectric. Bound services are
 * Robolectric's real bound services (robolectric.bindRealServices); a started service is kept
 * alive by a host connection, gets its intents through onStartCommand, and is let go when it
 * stops itself or is stopped.
 */
public final class Host {

    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final Map<ComponentName, ServiceConnection> started = new HashMap<>();
    private static int startId;
    /** The application the started services belong to; a new test brings a new one. */
    private static Application application;

    private Host() {
    }

    /** Delivers started services' intents and runs every looper until nothing is left to do. */
    public static void settle() {
        final Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            started.clear();
            application = app;
        }
        final ShadowApplication shadowApp = shadowOf(app);
        final long deadline = System.currentTimeMillis() + 30000;
        for (int round = 0; round < 200; round++) {
            idleLoopers();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                deliver(app, intent);
                idleLoopers();
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                busy = true;
                release(app, intent.getComponent());
            }
            for (ComponentName name : started.keySet().toArray(new ComponentName[0])) {
                final Service service = service(name);
                if (service != null && shadowOf(service).isStoppedBySelf()) {
                    busy = true;
                    setField(Shadow.extract(service), "selfStopped");
                    release(app, name);
                }
            }
            final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                // An AsyncTask is still at work: wait for it, however long, within the time limit.
                busy = System.currentTimeMillis() < deadline;
                round = Math.min(round, 100);
                sleep();
            }
            if (!busy && !ShadowLooper.getAllLoopers().stream().anyMatch(l -> !shadowOf(l).isIdle())) {
                return;
            }
        }
    }

    /** The live instance of a service, or null. */
    public static <T extends Service> T service(final Class<T> cls) {
        return cls.cast(service(new ComponentName(RuntimeEnvironment.getApplication(), cls)));
    }

    /** Lets go of every started service. */
    public static void reset() {
        final Application app = RuntimeEnvironment.getApplication();
        for (ComponentName name : started.keySet().toArray(new ComponentName[0])) {
            release(app, name);
        }
        startId = 0;
    }

    private static void deliver(final Context app, final Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            name = app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
        }
        if (isBindIntent(name, intent)) {
            return; // Robolectric lists every bindService intent among the started ones
        }
        if (!started.containsKey(name)) {
            final ServiceConnection keeper = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName n, final IBinder b) {
                }

                @Override
                public void onServiceDisconnected(final ComponentName n) {
                }
            };
            app.bindService(new Intent().setComponent(name), keeper, Context.BIND_AUTO_CREATE);
            started.put(name, keeper);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service(name).onStartCommand(intent, 0, ++startId);
    }

    private static boolean isBindIntent(final ComponentName name, final Intent intent) {
        final Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        final Object bound = getField(instrumentation, ShadowInstrumentation.class, "realBoundServices");
        final Object record = ((Map<?, ?>) getField(bound, bound.getClass(), "records")).get(name);
        return record != null && ((Map<?, ?>) getField(record, record.getClass(), "binders"))
                .containsKey(new Intent.FilterComparison(intent));
    }

    private static void release(final Context app, final ComponentName name) {
        final ServiceConnection keeper = started.remove(name);
        if (keeper != null) {
            app.unbindService(keeper);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idleLoopers() {
        for (int i = 0; i < 50; i++) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    // A worker's isIdle does not count the message it is running: wait for that too.
                    shadowOf(looper).idle();
                }
                if (!shadowOf(looper).isIdle()) {
                    idle = false;
                    shadowOf(looper).idle();
                }
            }
            if (idle) {
                return;
            }
        }
    }

    private static Service service(final ComponentName name) {
        final Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        final Object bound = getField(instrumentation, ShadowInstrumentation.class, "realBoundServices");
        final Map<?, ?> records = (Map<?, ?>) getField(bound, bound.getClass(), "records");
        final Object record = records.get(name);
        return record == null ? null : (Service) getField(record, record.getClass(), "service");
    }

    private static Object getField(final Object target, final Class<?> cls, final String name) {
        try {
            final Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(final Object shadow, final String name) {
        try {
            final Field field = org.robolectric.shadows.ShadowService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(shadow, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
