/*
 * Builds one ServiceComponentManager for the service on first use and uses its component to inject
 * the subclass's fields, once, from onCreate.
 */
package com.elbevo.coach.service;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The Hilt base of PitwallForegroundService. Its fields are injected through ServiceC in onCreate,
 * before the service's own onCreate body runs.
 */
public abstract class Hilt_PitwallForegroundService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final GeneratedComponentManager<Object> componentManager() {
    // Double-checked locking: the volatile field lets later reads skip the lock, and the second
    // check under the lock stops two threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag is set before the injector call, so a repeated call, or a retry after a throwing
    // injection, injects nothing.
    if (!injected) {
      injected = true;
      ((PitwallForegroundService_GeneratedInjector) generatedComponent()).injectPitwallForegroundService(UnsafeCasts.<PitwallForegroundService>unsafeCast(this));
    }
  }
}
