/*
 * Supplies ElbeVoHttpApi to the dependency graph by way of the NetworkModule object; the factory
 * itself keeps no state, so a single copy is shared.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.ElbeVoHttpApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideHttpApi (the component keeps its single instance).
 */
public final class NetworkModule_ProvideHttpApiFactory implements Factory<ElbeVoHttpApi> {
  @Override
  public ElbeVoHttpApi get() {
    return provideHttpApi();
  }

  /**
   * Always the same factory, built when InstanceHolder first loads.
   */
  public static NetworkModule_ProvideHttpApiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A null from the module is rejected here.
   */
  public static ElbeVoHttpApi provideHttpApi() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideHttpApi());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideHttpApiFactory INSTANCE = new NetworkModule_ProvideHttpApiFactory();
  }
}
