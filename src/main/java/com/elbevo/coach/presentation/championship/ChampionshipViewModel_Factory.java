/*
 * Builds a ChampionshipViewModel for Dagger. The factory holds a Provider for the EventRepository,
 * and each get() asks that provider for an instance and passes it to the constructor through
 * newInstance, so every call yields a new view model.
 */
package com.elbevo.coach.presentation.championship;

import com.elbevo.coach.data.repository.EventRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChampionshipViewModel_Factory implements Factory<ChampionshipViewModel> {
  private final Provider<EventRepository> repositoryProvider;

  public ChampionshipViewModel_Factory(Provider<EventRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ChampionshipViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static ChampionshipViewModel_Factory create(
      Provider<EventRepository> repositoryProvider) {
    return new ChampionshipViewModel_Factory(repositoryProvider);
  }

  public static ChampionshipViewModel newInstance(EventRepository repository) {
    return new ChampionshipViewModel(repository);
  }
}
