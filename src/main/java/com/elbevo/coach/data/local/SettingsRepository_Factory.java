/*
 * Dagger factory that takes a Context from its provider on each get and passes it to the
 * SettingsRepository constructor. create wraps the provider, and newInstance builds the repository
 * straight from a context. Nothing here caches an instance, so each get builds a new repository.
 */
package com.elbevo.coach.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a SettingsRepository through its injected constructor, over the application context's
 * DataStore.
 */
public final class SettingsRepository_Factory implements Factory<SettingsRepository> {
  private final Provider<Context> contextProvider;

  public SettingsRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsRepository get() {
    return newInstance(contextProvider.get());
  }

  public static SettingsRepository_Factory create(Provider<Context> contextProvider) {
    return new SettingsRepository_Factory(contextProvider);
  }

  public static SettingsRepository newInstance(Context context) {
    return new SettingsRepository(context);
  }
}
