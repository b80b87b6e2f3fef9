/*
 * Provides FavoritesRepository objects to Dagger, combining local storage (the favorite pilot and
 * favorite event DAOs plus SettingsRepository) with AuthRepository and networking through
 * OkHttpClient and Json. The constructor stores the six providers, and they are resolved only
 * inside get, which passes their values in declaration order to newInstance. newInstance calls the
 * repository constructor directly for callers that already hold the dependencies.
 */
package com.elbevo.coach.data.repository;

import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.FavoriteEventDao;
import com.elbevo.coach.data.local.FavoritePilotDao;
import com.elbevo.coach.data.local.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class FavoritesRepository_Factory implements Factory<FavoritesRepository> {
  private final Provider<FavoritePilotDao> favoritePilotDaoProvider;

  private final Provider<FavoriteEventDao> favoriteEventDaoProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public FavoritesRepository_Factory(Provider<FavoritePilotDao> favoritePilotDaoProvider,
      Provider<FavoriteEventDao> favoriteEventDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.favoritePilotDaoProvider = favoritePilotDaoProvider;
    this.favoriteEventDaoProvider = favoriteEventDaoProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public FavoritesRepository get() {
    // Each call resolves all six providers left to right and returns a new repository; if one
    // provider throws, the later ones are not asked.
    return newInstance(favoritePilotDaoProvider.get(), favoriteEventDaoProvider.get(), settingsRepositoryProvider.get(), authRepositoryProvider.get(), clientProvider.get(), jsonProvider.get());
  }

  public static FavoritesRepository_Factory create(
      Provider<FavoritePilotDao> favoritePilotDaoProvider,
      Provider<FavoriteEventDao> favoriteEventDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    // Only stores the providers; nothing is resolved until get is called.
    return new FavoritesRepository_Factory(favoritePilotDaoProvider, favoriteEventDaoProvider, settingsRepositoryProvider, authRepositoryProvider, clientProvider, jsonProvider);
  }

  /**
   * Bypasses the providers, so the caller decides the lifetime of each dependency it passes in.
   */
  public static FavoritesRepository newInstance(FavoritePilotDao favoritePilotDao,
      FavoriteEventDao favoriteEventDao, SettingsRepository settingsRepository,
      AuthRepository authRepository, OkHttpClient client, Json json) {
    return new FavoritesRepository(favoritePilotDao, favoriteEventDao, settingsRepository, authRepository, client, json);
  }
}
