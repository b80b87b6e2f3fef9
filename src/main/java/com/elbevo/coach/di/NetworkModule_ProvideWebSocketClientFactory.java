package com.elbevo.coach.di;

import com.elbevo.coach.data.remote.ElbeVoWebSocketClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideWebSocketClient (the component keeps its single instance).
 */
public final class NetworkModule_ProvideWebSocketClientFactory implements Factory<ElbeVoWebSocketClient> {
  @Override
  public ElbeVoWebSocketClient get() {
    return provideWebSocketClient();
  }

  /**
   * The factory holds no state, so every caller shares one instance, which the holder class
   * creates on first use.
   */
  public static NetworkModule_ProvideWebSocketClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ElbeVoWebSocketClient provideWebSocketClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWebSocketClient());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideWebSocketClientFactory INSTANCE = new NetworkModule_ProvideWebSocketClientFactory();
  }
}
