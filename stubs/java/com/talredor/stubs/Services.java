// Stand-in for Android's part in running services, which Robolectric only records: each intent
// given to startService / startForegroundService goes to a real instance of its service
// (created once, then reused), and a service that stops itself or is stopped is destroyed.
package com.talredor.stubs;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class Services {
  private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

  private Services() {}

  /** Delivers every recorded start and stop; call it on the main thread, as Android would. */
  @SuppressWarnings("unchecked")
  public static synchronized void deliver() throws ClassNotFoundException {
    ShadowApplication app = Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext());
    Intent i;
    while ((i = app.getNextStartedService()) != null) {
      String name = i.getComponent().getClassName();
      ServiceController<? extends Service> c = running.get(name);
      if (c == null) {
        c = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        running.put(name, c);
      }
      c.get().onStartCommand(i, 0, 1);
    }
    while ((i = app.getNextStoppedService()) != null) stop(i.getComponent().getClassName());
    for (String name : running.keySet().toArray(new String[0])) {
      if (Shadows.shadowOf(running.get(name).get()).isStoppedBySelf()) stop(name);
    }
  }

  private static void stop(String name) {
    ServiceController<? extends Service> c = running.remove(name);
    if (c != null) c.destroy();
  }

  /** The running instance of [cls], if any. */
  @SuppressWarnings("unchecked")
  public static synchronized <T extends Service> T get(Class<T> cls) {
    ServiceController<? extends Service> c = running.get(cls.getName());
    return c == null ? null : (T) c.get();
  }

  /** Destroys every running service (the end of a test or a run). */
  public static synchronized void stopAll() {
    for (String name : running.keySet().toArray(new String[0])) stop(name);
  }
}
