/*
 * Builds LiveTimingViewModel instances for Dagger. It keeps the two providers passed in at
 * construction, resolves them on each get() call, and hands the results to newInstance, which
 * calls the constructor directly. create() and newInstance() let callers build the factory or the
 * view model without going through get().
 */
package com.elbevo.coach.presentation.live;

import com.elbevo.coach.data.repository.FavoritesRepository;
import com.elbevo.coach.data.repository.LiveTelemetryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveTimingViewModel_Factory implements Factory<LiveTimingViewModel> {
  private final Provider<LiveTelemetryRepository> telemetryRepositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  public LiveTimingViewModel_Factory(
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    this.telemetryRepositoryProvider = telemetryRepositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
  }

  @Override
  public LiveTimingViewModel get() {
    // Both providers are asked again on every call, so each call returns a new view model. Whether
    // the repositories inside it are shared or fresh depends on how those providers are scoped.
    return newInstance(telemetryRepositoryProvider.get(), favoritesRepositoryProvider.get());
  }

  public static LiveTimingViewModel_Factory create(
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    return new LiveTimingViewModel_Factory(telemetryRepositoryProvider, favoritesRepositoryProvider);
  }

  public static LiveTimingViewModel newInstance(LiveTelemetryRepository telemetryRepository,
      FavoritesRepository favoritesRepository) {
    return new LiveTimingViewModel(telemetryRepository, favoritesRepository);
  }
}
