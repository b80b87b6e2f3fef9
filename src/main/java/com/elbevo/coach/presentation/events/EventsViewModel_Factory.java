/*
 * Builds an EventsViewModel from four repositories: events, favorites, settings and live
 * telemetry. The factory stores only the providers. Each get() resolves all four at that moment
 * and passes them through newInstance to the constructor, producing a new view model per call.
 * create() and the public constructor do the same thing, so callers may use either.
 */
package com.elbevo.coach.presentation.events;

import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.repository.EventRepository;
import com.elbevo.coach.data.repository.FavoritesRepository;
import com.elbevo.coach.data.repository.LiveTelemetryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventsViewModel_Factory implements Factory<EventsViewModel> {
  private final Provider<EventRepository> repositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<LiveTelemetryRepository> telemetryRepositoryProvider;

  public EventsViewModel_Factory(Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.telemetryRepositoryProvider = telemetryRepositoryProvider;
  }

  @Override
  public EventsViewModel get() {
    // Each provider is asked once per call, in the order shown, before the view model is built.
    return newInstance(repositoryProvider.get(), favoritesRepositoryProvider.get(), settingsRepositoryProvider.get(), telemetryRepositoryProvider.get());
  }

  public static EventsViewModel_Factory create(Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider) {
    return new EventsViewModel_Factory(repositoryProvider, favoritesRepositoryProvider, settingsRepositoryProvider, telemetryRepositoryProvider);
  }

  /**
   * This method is static, so code that already holds the four repositories can build the view
   * model without any providers.
   */
  public static EventsViewModel newInstance(EventRepository repository,
      FavoritesRepository favoritesRepository, SettingsRepository settingsRepository,
      LiveTelemetryRepository telemetryRepository) {
    return new EventsViewModel(repository, favoritesRepository, settingsRepository, telemetryRepository);
  }
}
