/*
 * Builds the application's root component on first request and injects the application from it.
 * The component manager holds a supplier. `generatedComponent()` asks the manager, which calls the
 * supplier and keeps the result. `onCreate` casts that component to the application's injector.
 */
package com.elbevo.coach;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The Hilt base of ElbeVoCoachApplication. It owns the root component (SingletonC), which Dagger
 * builds from ElbeVoCoachApplication_HiltComponents, and injects the application in onCreate.
 */
public abstract class Hilt_ElbeVoCoachApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before the injection call, so a second `onCreate` on the same instance injects nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The component's context module wraps this application instance.
      return DaggerElbeVoCoachApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_ElbeVoCoachApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((ElbeVoCoachApplication_GeneratedInjector) generatedComponent()).injectElbeVoCoachApplication(UnsafeCasts.<ElbeVoCoachApplication>unsafeCast(this));
    }
    super.onCreate();
  }
}
