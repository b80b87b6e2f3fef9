/*
 * Builds ConfiguracaoDaEquipa objects for Dagger by holding one Provider per constructor
 * dependency and resolving them only when asked. get() calls each provider, then passes the five
 * results to newInstance, which calls the constructor directly. create() only wraps this factory's
 * constructor. The factory keeps no ConfiguracaoDaEquipa of its own, so each get() builds a new
 * object, though the dependencies may be shared if the supplied providers return shared instances.
 */
package com.elbevo.coach.session;

import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.repository.LiveTelemetryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class ConfiguracaoDaEquipa_Factory implements Factory<ConfiguracaoDaEquipa> {
  /**
   * The providers are stored unresolved, so building the factory creates none of the dependencies.
   */
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<LiveTelemetryRepository> telemetryRepositoryProvider;

  private final Provider<RaceSessionRepository> sessionRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Json> jsonProvider;

  public ConfiguracaoDaEquipa_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<RaceSessionRepository> sessionRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Json> jsonProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.telemetryRepositoryProvider = telemetryRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public ConfiguracaoDaEquipa get() {
    // Java evaluates arguments left to right, so settings, telemetry, session, auth and Json are
    // resolved in that order on every call.
    return newInstance(settingsRepositoryProvider.get(), telemetryRepositoryProvider.get(), sessionRepositoryProvider.get(), authRepositoryProvider.get(), jsonProvider.get());
  }

  public static ConfiguracaoDaEquipa_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<RaceSessionRepository> sessionRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Json> jsonProvider) {
    return new ConfiguracaoDaEquipa_Factory(settingsRepositoryProvider, telemetryRepositoryProvider, sessionRepositoryProvider, authRepositoryProvider, jsonProvider);
  }

  /**
   * Static path that skips the providers, for callers that already hold all five dependencies.
   */
  public static ConfiguracaoDaEquipa newInstance(SettingsRepository settingsRepository,
      LiveTelemetryRepository telemetryRepository, RaceSessionRepository sessionRepository,
      AuthRepository authRepository, Json json) {
    return new ConfiguracaoDaEquipa(settingsRepository, telemetryRepository, sessionRepository, authRepository, json);
  }
}
