/*
 * Supplies SuggestionRepository objects to Dagger. The constructor and create only keep the
 * OkHttpClient and Json providers, and get resolves both on each call before newInstance invokes
 * the repository constructor.
 */
package com.elbevo.coach.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class SuggestionRepository_Factory implements Factory<SuggestionRepository> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public SuggestionRepository_Factory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public SuggestionRepository get() {
    return newInstance(clientProvider.get(), jsonProvider.get());
  }

  public static SuggestionRepository_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new SuggestionRepository_Factory(clientProvider, jsonProvider);
  }

  /**
   * Direct construction path for callers that already hold both dependencies, skipping the
   * providers.
   */
  public static SuggestionRepository newInstance(OkHttpClient client, Json json) {
    return new SuggestionRepository(client, json);
  }
}
