/*
 * Hands out the Json setup from the NetworkModule object; each get() call runs the module method
 * again.
 */
package com.elbevo.coach.di;

import kotlinx.serialization.json.Json;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls NetworkModule.provideJson (the component keeps its single instance).
 */
public final class NetworkModule_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  /**
   * Returns the one shared factory held by InstanceHolder.
   */
  public static NetworkModule_ProvideJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Throws on a null result instead of returning it.
   */
  public static Json provideJson() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideJson());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideJsonFactory INSTANCE = new NetworkModule_ProvideJsonFactory();
  }
}
