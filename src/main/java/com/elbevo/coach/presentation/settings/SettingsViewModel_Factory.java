/*
 * Supplies SettingsViewModel to Dagger from nine providers. They cover settings, auth, account,
 * favorites and app config repositories, the audio engine, ConfiguracaoDaEquipa, live telemetry
 * and TextosDeFora. get() resolves every provider and passes the values in constructor order to
 * newInstance. create() builds the factory from the same nine providers. Adding or removing a
 * dependency means changing the fields, the constructor, create(), get() and newInstance together,
 * in matching order.
 */
package com.elbevo.coach.presentation.settings;

import com.elbevo.coach.account.AccountRepository;
import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.repository.AppConfigRepository;
import com.elbevo.coach.data.repository.FavoritesRepository;
import com.elbevo.coach.data.repository.LiveTelemetryRepository;
import com.elbevo.coach.engine.RaceAudioEngine;
import com.elbevo.coach.i18n.TextosDeFora;
import com.elbevo.coach.session.ConfiguracaoDaEquipa;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Every field holds a provider, not a value, so the audio engine, telemetry repository and the
   * rest are resolved only when get() is called.
   */
  private final Provider<SettingsRepository> repositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<AppConfigRepository> appConfigRepositoryProvider;

  private final Provider<RaceAudioEngine> audioEngineProvider;

  private final Provider<ConfiguracaoDaEquipa> configuracaoDaEquipaProvider;

  private final Provider<LiveTelemetryRepository> telemetriaProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  /**
   * Only stores the providers. No provider is queried here, so building the factory has no side
   * effect on any repository or on the audio engine.
   */
  public SettingsViewModel_Factory(Provider<SettingsRepository> repositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<AppConfigRepository> appConfigRepositoryProvider,
      Provider<RaceAudioEngine> audioEngineProvider,
      Provider<ConfiguracaoDaEquipa> configuracaoDaEquipaProvider,
      Provider<LiveTelemetryRepository> telemetriaProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.repositoryProvider = repositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.appConfigRepositoryProvider = appConfigRepositoryProvider;
    this.audioEngineProvider = audioEngineProvider;
    this.configuracaoDaEquipaProvider = configuracaoDaEquipaProvider;
    this.telemetriaProvider = telemetriaProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The nine providers are queried left to right on every call. If one throws, the ones after it
    // are not asked and no view model is built. Unscoped bindings yield new objects for each view
    // model, while scoped bindings return shared ones.
    return newInstance(repositoryProvider.get(), authRepositoryProvider.get(), accountRepositoryProvider.get(), favoritesRepositoryProvider.get(), appConfigRepositoryProvider.get(), audioEngineProvider.get(), configuracaoDaEquipaProvider.get(), telemetriaProvider.get(), textosDeForaProvider.get());
  }

  /**
   * A plain static alias for the constructor, taking the same nine providers in the same order.
   */
  public static SettingsViewModel_Factory create(Provider<SettingsRepository> repositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<AppConfigRepository> appConfigRepositoryProvider,
      Provider<RaceAudioEngine> audioEngineProvider,
      Provider<ConfiguracaoDaEquipa> configuracaoDaEquipaProvider,
      Provider<LiveTelemetryRepository> telemetriaProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    return new SettingsViewModel_Factory(repositoryProvider, authRepositoryProvider, accountRepositoryProvider, favoritesRepositoryProvider, appConfigRepositoryProvider, audioEngineProvider, configuracaoDaEquipaProvider, telemetriaProvider, textosDeForaProvider);
  }

  /**
   * Builds the view model from values that are already resolved, bypassing all providers. The
   * parameter order mirrors the SettingsViewModel constructor. Nothing here checks the arguments,
   * so whatever is passed reaches the constructor unchanged.
   */
  public static SettingsViewModel newInstance(SettingsRepository repository,
      AuthRepository authRepository, AccountRepository accountRepository,
      FavoritesRepository favoritesRepository, AppConfigRepository appConfigRepository,
      RaceAudioEngine audioEngine, ConfiguracaoDaEquipa configuracaoDaEquipa,
      LiveTelemetryRepository telemetria, TextosDeFora textosDeFora) {
    return new SettingsViewModel(repository, authRepository, accountRepository, favoritesRepository, appConfigRepository, audioEngine, configuracaoDaEquipa, telemetria, textosDeFora);
  }
}
