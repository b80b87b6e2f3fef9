/*
 * Exposes the SessionStore singleton under its SessionStorage interface, so consumers depend on
 * the interface; the store comes through a provider and passes through the module method.
 */
package com.elbevo.coach.di;

import com.elbevo.coach.auth.SessionStorage;
import com.elbevo.coach.auth.SessionStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls NetworkModule.provideSessionStorage (the component keeps its single instance).
 */
public final class NetworkModule_ProvideSessionStorageFactory implements Factory<SessionStorage> {
  /**
   * Asked only in get(), so the store is fetched when storage is first needed.
   */
  private final Provider<SessionStore> storeProvider;

  public NetworkModule_ProvideSessionStorageFactory(Provider<SessionStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public SessionStorage get() {
    return provideSessionStorage(storeProvider.get());
  }

  public static NetworkModule_ProvideSessionStorageFactory create(Provider<SessionStore> storeProvider) {
    return new NetworkModule_ProvideSessionStorageFactory(storeProvider);
  }

  /**
   * A null from the module throws instead of escaping as storage.
   */
  public static SessionStorage provideSessionStorage(SessionStore store) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideSessionStorage(store));
  }
}
