/*
 * Builds PilotSelectionViewModel objects for Dagger from three providers: event repository,
 * favorites repository and settings repository. get() asks each provider for a value and passes
 * all three to newInstance, which calls the view model constructor. create() is the static way to
 * build the factory from the same providers.
 */
package com.elbevo.coach.presentation.selection;

import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.repository.EventRepository;
import com.elbevo.coach.data.repository.FavoritesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PilotSelectionViewModel_Factory implements Factory<PilotSelectionViewModel> {
  /**
   * Each dependency is held as a Provider rather than a value, so no repository is resolved until
   * get() runs.
   */
  private final Provider<EventRepository> repositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * The constructor only stores the providers and queries none of them, so building the factory
   * never creates a repository.
   */
  public PilotSelectionViewModel_Factory(Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public PilotSelectionViewModel get() {
    // Every call asks all three providers again. Unscoped bindings therefore give each view model
    // its own repositories, while scoped bindings hand back the same objects.
    return newInstance(repositoryProvider.get(), favoritesRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  public static PilotSelectionViewModel_Factory create(
      Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new PilotSelectionViewModel_Factory(repositoryProvider, favoritesRepositoryProvider, settingsRepositoryProvider);
  }

  /**
   * Takes values that are already resolved, in the same order as the PilotSelectionViewModel
   * constructor. Code that already holds the repositories can build the view model without any
   * providers.
   */
  public static PilotSelectionViewModel newInstance(EventRepository repository,
      FavoritesRepository favoritesRepository, SettingsRepository settingsRepository) {
    return new PilotSelectionViewModel(repository, favoritesRepository, settingsRepository);
  }
}
