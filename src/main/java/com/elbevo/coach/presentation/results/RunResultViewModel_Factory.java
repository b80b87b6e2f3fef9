/*
 * Builds RunResultViewModel instances from an EventRepository and a FavoritesRepository. get()
 * resolves both providers on each call and hands them to newInstance, which invokes the
 * constructor in the same order. create() wraps two providers in a new factory.
 */
package com.elbevo.coach.presentation.results;

import com.elbevo.coach.data.repository.EventRepository;
import com.elbevo.coach.data.repository.FavoritesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RunResultViewModel_Factory implements Factory<RunResultViewModel> {
  private final Provider<EventRepository> repositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  public RunResultViewModel_Factory(Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
  }

  @Override
  public RunResultViewModel get() {
    // The providers are resolved here rather than in the constructor, so each view model gets the
    // instances the providers supply at creation time.
    return newInstance(repositoryProvider.get(), favoritesRepositoryProvider.get());
  }

  public static RunResultViewModel_Factory create(Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    return new RunResultViewModel_Factory(repositoryProvider, favoritesRepositoryProvider);
  }

  public static RunResultViewModel newInstance(EventRepository repository,
      FavoritesRepository favoritesRepository) {
    return new RunResultViewModel(repository, favoritesRepository);
  }
}
