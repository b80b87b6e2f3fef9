/*
 * Supplies an EverlapsLiveClient to the dependency graph; get(), create() and the static method
 * all end in the same module call, so injected and direct use behave alike.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideEverlapsLiveClient (the component keeps its single instance).
 */
public final class NetworkModule_ProvideEverlapsLiveClientFactory implements Factory<EverlapsLiveClient> {
  @Override
  public EverlapsLiveClient get() {
    return provideEverlapsLiveClient();
  }

  public static NetworkModule_ProvideEverlapsLiveClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * checkNotNullFromProvides throws if the module returns null, so no null client is handed out.
   */
  public static EverlapsLiveClient provideEverlapsLiveClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideEverlapsLiveClient());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideEverlapsLiveClientFactory INSTANCE = new NetworkModule_ProvideEverlapsLiveClientFactory();
  }
}
