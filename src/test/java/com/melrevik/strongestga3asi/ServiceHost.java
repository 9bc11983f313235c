/*
 * Plays the part the system has in running the app's services. Each class gets one
 * ServiceController, created lazily by service() and never destroyed. bindable() registers bind
 * intents with Robolectric so that bindService returns the service's real onBind binder, and it
 * records them so run() can skip them. run() idles the main looper and then drains the
 * started-service queue through start(). start() finds the class from the intent's component,
 * calls onStartCommand with a rising startId, waits for an IntentService worker, and idles the
 * main looper again. Build a host before the activity, and call run() after any step that may
 * start a service.
 */
package com.melrevik.strongestga3asi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part that Robolectric leaves out: each service of the app that a screen binds
 * or starts is built once, its real binder is handed to the binds, and its start intents reach
 * onStartCommand. IntentService workers and the main looper are idled after each start.
 */
final class ServiceHost {
  /**
   * The system holds the services it runs; this keeps the latest host's services from being
   * collected while a screen holds only weak references to them.
   */
  private static ServiceHost current;
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
  /**
   * FilterComparison matches on action, data, type, component and categories, not extras, so a
   * started intent that shares those fields with a bind is skipped too, whatever its extras.
   */
  private final Set<Intent.FilterComparison> binds = new HashSet<>();
  /**
   * Shared by all services of this host, so the first start anywhere gets id 1 and later ids keep
   * rising.
   */
  private int startId;

  /**
   * Ready for the screens: the audio and cache services that they bind are created.
   */
  ServiceHost() {
    // Replaces the previous host, whose services may then be collected.
    current = this;
    bindable(SoundboardService.class, "com.melrevik.strongestga3asi.audio.action.START");
    // The cast passes one null action; a bare null would be taken as a null array and fail in the
    // loop.
    bindable(AudioCacheService.class, (String)null);
  }

  /**
   * Makes binds of the service class with each of the actions (null for none) reach the real
   * service, which is created now.
   */
  <T extends Service> T bindable(Class<T> cls, String... actions) {
    T service = service(cls);
    ComponentName name = new ComponentName(app, cls);
    for (String action : actions) {
      // An explicit component with the given action, or no action when it is null, matching how
      // the screens build their bind intents.
      Intent intent = new Intent(action, null, app, cls);
      binds.add(new Intent.FilterComparison(intent));
      // onBind is called once per action now, and every later bind with a matching intent receives
      // that same binder.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }
    return service;
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> controller = controllers.get(cls);
    if (controller == null) {
      // create() runs onCreate only; the controller never starts or binds the service.
      controller = Robolectric.buildService(cls).create();
      controllers.put(cls, controller);
    }
    return (T)controller.get();
  }

  /**
   * Hands every intent started so far to its service, until none is left. Robolectric lists
   * bind intents among them too; those are left out.
   */
  void run() {
    // Idling first lets posted work run, so any services it starts are queued before the queue is
    // drained.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    // Services started while this loop runs are appended to the same queue, so the loop ends only
    // when a pass starts nothing new.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (!binds.contains(new Intent.FilterComparison(intent))) {
        start(intent);
      }
    }
  }

  /**
   * The worker looper of an IntentService, for a test that hands intents to its onStartCommand
   * itself while the worker is busy: the looper's thread shows where the worker waits, and idling
   * the looper waits for its jobs to end.
   */
  Looper worker(Class<? extends IntentService> cls) {
    try {
      // Reads the private worker looper of IntentService by reflection; if the field is absent,
      // the failure surfaces as an AssertionError.
      Field looper = IntentService.class.getDeclaredField("mServiceLooper");
      looper.setAccessible(true);
      return (Looper)looper.get(service(cls));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void start(Intent intent) {
    try {
      // Requires an explicit component: an intent without one throws NullPointerException here.
      Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      Service service = service(cls);
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ShadowLooper worker = shadowOf((Looper)looper.get(service));
        // Idling the worker runs its queued onHandleIntent calls, so the work is done before start
        // returns.
        worker.idle();
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // Delivers whatever the service posted back to the main thread, such as broadcasts and
    // callbacks.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
