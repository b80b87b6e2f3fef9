/*
 * Builds PassRepository instances for Dagger from an OkHttpClient and a Json instance. Both
 * providers are resolved only when get runs, and the results go to newInstance, which calls the
 * constructor.
 */
package com.elbevo.coach.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class PassRepository_Factory implements Factory<PassRepository> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public PassRepository_Factory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public PassRepository get() {
    // The client is resolved before json, matching the constructor's parameter order.
    return newInstance(clientProvider.get(), jsonProvider.get());
  }

  public static PassRepository_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new PassRepository_Factory(clientProvider, jsonProvider);
  }

  public static PassRepository newInstance(OkHttpClient client, Json json) {
    return new PassRepository(client, json);
  }
}
