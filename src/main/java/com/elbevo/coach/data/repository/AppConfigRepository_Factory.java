/*
 * Builds AppConfigRepository instances for Dagger from an OkHttpClient and a Json instance. get
 * pulls both from their providers on each call and hands them to newInstance, which calls the
 * constructor directly; create only wraps the two providers.
 */
package com.elbevo.coach.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class AppConfigRepository_Factory implements Factory<AppConfigRepository> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public AppConfigRepository_Factory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public AppConfigRepository get() {
    // A new repository is built on every call; whether client and json are shared between calls
    // depends on the providers.
    return newInstance(clientProvider.get(), jsonProvider.get());
  }

  public static AppConfigRepository_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new AppConfigRepository_Factory(clientProvider, jsonProvider);
  }

  public static AppConfigRepository newInstance(OkHttpClient client, Json json) {
    return new AppConfigRepository(client, json);
  }
}
