/*
 * Builds PitBoardViewModel instances from four dependencies, each held as a Provider: telemetry,
 * settings, suggestions and a TextosDeFora object. get() resolves all four in that fixed order and
 * passes them to newInstance, which calls the constructor in the same order. create() builds the
 * factory from the four providers.
 */
package com.elbevo.coach.presentation.pitboard;

import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.repository.LiveTelemetryRepository;
import com.elbevo.coach.data.repository.SuggestionRepository;
import com.elbevo.coach.i18n.TextosDeFora;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PitBoardViewModel_Factory implements Factory<PitBoardViewModel> {
  private final Provider<LiveTelemetryRepository> telemetryRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SuggestionRepository> suggestionRepositoryProvider;

  /**
   * Provider for the TextosDeFora dependency, which is passed to the constructor as its fourth
   * argument, named textos.
   */
  private final Provider<TextosDeFora> textosDeForaProvider;

  public PitBoardViewModel_Factory(Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SuggestionRepository> suggestionRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.telemetryRepositoryProvider = telemetryRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.suggestionRepositoryProvider = suggestionRepositoryProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  @Override
  public PitBoardViewModel get() {
    // All four providers are resolved on every call, so each new view model receives whatever
    // instances the providers' scopes hand out at that moment.
    return newInstance(telemetryRepositoryProvider.get(), settingsRepositoryProvider.get(), suggestionRepositoryProvider.get(), textosDeForaProvider.get());
  }

  public static PitBoardViewModel_Factory create(
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SuggestionRepository> suggestionRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    return new PitBoardViewModel_Factory(telemetryRepositoryProvider, settingsRepositoryProvider, suggestionRepositoryProvider, textosDeForaProvider);
  }

  /**
   * Static entry point used by get(). Callers that already hold the four dependencies can build
   * the view model directly, without providers.
   */
  public static PitBoardViewModel newInstance(LiveTelemetryRepository telemetryRepository,
      SettingsRepository settingsRepository, SuggestionRepository suggestionRepository,
      TextosDeFora textos) {
    return new PitBoardViewModel(telemetryRepository, settingsRepository, suggestionRepository, textos);
  }
}
