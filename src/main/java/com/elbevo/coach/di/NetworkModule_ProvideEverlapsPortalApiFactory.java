/*
 * Gives the dependency graph its EverlapsPortalApi: get() defers to the static method, which asks
 * the NetworkModule object each time it runs.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideEverlapsPortalApi (the component keeps its single instance).
 */
public final class NetworkModule_ProvideEverlapsPortalApiFactory implements Factory<EverlapsPortalApi> {
  @Override
  public EverlapsPortalApi get() {
    return provideEverlapsPortalApi();
  }

  /**
   * With no state to hold, one factory from the lazily loaded holder is reused.
   */
  public static NetworkModule_ProvideEverlapsPortalApiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Fails with an exception on a null result.
   */
  public static EverlapsPortalApi provideEverlapsPortalApi() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideEverlapsPortalApi());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideEverlapsPortalApiFactory INSTANCE = new NetworkModule_ProvideEverlapsPortalApiFactory();
  }
}
