/*
 * Supplies AdminRepository instances to the dependency graph. get pulls an OkHttpClient and a Json
 * from their providers on every call and hands them to newInstance, the one place the constructor
 * is called.
 */
package com.elbevo.coach.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

/**
 * Builds an AdminRepository from an OkHttpClient and a Json instance, with both looked up on
 * each get.
 */
public final class AdminRepository_Factory implements Factory<AdminRepository> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public AdminRepository_Factory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public AdminRepository get() {
    // Nothing is cached in the factory, so each call builds a new repository. Whether the client
    // or the Json is shared between repositories depends on how their own providers are scoped.
    return newInstance(clientProvider.get(), jsonProvider.get());
  }

  public static AdminRepository_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new AdminRepository_Factory(clientProvider, jsonProvider);
  }

  public static AdminRepository newInstance(OkHttpClient client, Json json) {
    return new AdminRepository(client, json);
  }
}
