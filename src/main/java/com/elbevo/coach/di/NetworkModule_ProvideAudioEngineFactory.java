/*
 * Dagger factory for the RaceAudioEngine binding. Each get takes a context from its provider and
 * passes it to NetworkModule.provideAudioEngine. The static method can be called without a factory
 * instance, and checkNotNullFromProvides throws if the module returns null, so a null engine never
 * reaches a caller.
 */
package com.elbevo.coach.di;

import android.content.Context;
import com.elbevo.coach.engine.RaceAudioEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls NetworkModule.provideAudioEngine (the component keeps its single instance).
 */
public final class NetworkModule_ProvideAudioEngineFactory implements Factory<RaceAudioEngine> {
  private final Provider<Context> contextProvider;

  public NetworkModule_ProvideAudioEngineFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RaceAudioEngine get() {
    return provideAudioEngine(contextProvider.get());
  }

  public static NetworkModule_ProvideAudioEngineFactory create(Provider<Context> contextProvider) {
    return new NetworkModule_ProvideAudioEngineFactory(contextProvider);
  }

  public static RaceAudioEngine provideAudioEngine(Context context) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAudioEngine(context));
  }
}
