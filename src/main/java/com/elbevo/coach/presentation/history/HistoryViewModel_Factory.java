/*
 * Builds a HistoryViewModel from a LapRepository and a FavoritesRepository. The two providers are
 * stored at construction and only resolved inside get(), which passes their results to
 * newInstance, so each call creates a new view model.
 */
package com.elbevo.coach.presentation.history;

import com.elbevo.coach.data.repository.FavoritesRepository;
import com.elbevo.coach.data.repository.LapRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HistoryViewModel_Factory implements Factory<HistoryViewModel> {
  private final Provider<LapRepository> lapRepositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  public HistoryViewModel_Factory(Provider<LapRepository> lapRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    this.lapRepositoryProvider = lapRepositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
  }

  @Override
  public HistoryViewModel get() {
    // Both providers are asked on every call, the lap repository first.
    return newInstance(lapRepositoryProvider.get(), favoritesRepositoryProvider.get());
  }

  public static HistoryViewModel_Factory create(Provider<LapRepository> lapRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    return new HistoryViewModel_Factory(lapRepositoryProvider, favoritesRepositoryProvider);
  }

  /**
   * Takes ready-made repositories, so callers can construct the view model directly without Dagger
   * providers.
   */
  public static HistoryViewModel newInstance(LapRepository lapRepository,
      FavoritesRepository favoritesRepository) {
    return new HistoryViewModel(lapRepository, favoritesRepository);
  }
}
