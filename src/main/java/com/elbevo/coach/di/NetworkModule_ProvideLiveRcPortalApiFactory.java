/*
 * Provides LiveRcPortalApi to the dependency graph; get() and callers of the static method reach
 * the same module method.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideLiveRcPortalApi (the component keeps its single instance).
 */
public final class NetworkModule_ProvideLiveRcPortalApiFactory implements Factory<LiveRcPortalApi> {
  @Override
  public LiveRcPortalApi get() {
    return provideLiveRcPortalApi();
  }

  /**
   * The same factory object on every call, made when InstanceHolder is first touched.
   */
  public static NetworkModule_ProvideLiveRcPortalApiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A null from the module ends in an exception here.
   */
  public static LiveRcPortalApi provideLiveRcPortalApi() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLiveRcPortalApi());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideLiveRcPortalApiFactory INSTANCE = new NetworkModule_ProvideLiveRcPortalApiFactory();
  }
}
