/*
 * Supplies a LiveRcLiveClient to the dependency graph; both get() and the static path end in
 * NetworkModule.INSTANCE.provideLiveRcLiveClient.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideLiveRcLiveClient (the component keeps its single instance).
 */
public final class NetworkModule_ProvideLiveRcLiveClientFactory implements Factory<LiveRcLiveClient> {
  @Override
  public LiveRcLiveClient get() {
    return provideLiveRcLiveClient();
  }

  /**
   * Reuses one factory, since it has no fields; the holder creates it on first use.
   */
  public static NetworkModule_ProvideLiveRcLiveClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Guards against a null from the module.
   */
  public static LiveRcLiveClient provideLiveRcLiveClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLiveRcLiveClient());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideLiveRcLiveClientFactory INSTANCE = new NetworkModule_ProvideLiveRcLiveClientFactory();
  }
}
