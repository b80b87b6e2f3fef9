/*
 * Hands the dependency graph a DemoRaceSource on request; with no inputs, one factory with no
 * fields serves every caller.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.DemoRaceSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideDemoRaceSource (the component keeps its single instance).
 */
public final class NetworkModule_ProvideDemoRaceSourceFactory implements Factory<DemoRaceSource> {
  @Override
  public DemoRaceSource get() {
    return provideDemoRaceSource();
  }

  /**
   * Returns the shared factory; the holder class, and so the instance, is created on the first
   * call.
   */
  public static NetworkModule_ProvideDemoRaceSourceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DemoRaceSource provideDemoRaceSource() {
    // A null from the module throws here rather than reaching a consumer.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDemoRaceSource());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideDemoRaceSourceFactory INSTANCE = new NetworkModule_ProvideDemoRaceSourceFactory();
  }
}
