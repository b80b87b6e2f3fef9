/*
 * Supplies RaceSessionRepository instances to Dagger from an OkHttpClient provider and a Json
 * provider. Both are resolved afresh on every get() and passed to the constructor through
 * newInstance.
 */
package com.elbevo.coach.session;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class RaceSessionRepository_Factory implements Factory<RaceSessionRepository> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public RaceSessionRepository_Factory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public RaceSessionRepository get() {
    // The client is resolved before the Json instance. Whether either is shared across
    // repositories depends on how those providers are bound.
    return newInstance(clientProvider.get(), jsonProvider.get());
  }

  public static RaceSessionRepository_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new RaceSessionRepository_Factory(clientProvider, jsonProvider);
  }

  public static RaceSessionRepository newInstance(OkHttpClient client, Json json) {
    return new RaceSessionRepository(client, json);
  }
}
