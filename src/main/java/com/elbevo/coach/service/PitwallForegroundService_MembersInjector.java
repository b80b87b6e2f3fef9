/*
 * Fills the fields of a PitwallForegroundService that already exists, because Android creates
 * services itself and no constructor arguments can be passed. The injector holds fifteen
 * providers, covering among others the audio engine, the web socket client, the demo source,
 * Everlaps and LiveRc clients with their portal APIs, telemetry, laps, settings, intercom and the
 * coach relay. injectMembers resolves each provider once per call and writes the result through a
 * static helper for that field. The helpers assign the service's fields directly, so those fields
 * cannot be private.
 */
package com.elbevo.coach.service;

import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.remote.DemoRaceSource;
import com.elbevo.coach.data.remote.ElbeVoWebSocketClient;
import com.elbevo.coach.data.remote.everlaps.EverlapsLiveClient;
import com.elbevo.coach.data.remote.everlaps.EverlapsPortalApi;
import com.elbevo.coach.data.remote.liverc.LiveRcLiveClient;
import com.elbevo.coach.data.remote.liverc.LiveRcPortalApi;
import com.elbevo.coach.data.repository.LapRepository;
import com.elbevo.coach.data.repository.LiveTelemetryRepository;
import com.elbevo.coach.engine.RaceAudioEngine;
import com.elbevo.coach.i18n.TextosDeFora;
import com.elbevo.coach.intercom.CoachRelay;
import com.elbevo.coach.intercom.IntercomEngine;
import com.elbevo.coach.session.RaceSessionRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PitwallForegroundService_MembersInjector implements MembersInjector<PitwallForegroundService> {
  /**
   * Providers are stored instead of instances, so no dependency is resolved until injectMembers
   * runs.
   */
  private final Provider<RaceAudioEngine> audioEngineProvider;

  private final Provider<ElbeVoWebSocketClient> wsClientProvider;

  private final Provider<DemoRaceSource> demoRaceSourceProvider;

  private final Provider<EverlapsLiveClient> everlapsLiveClientProvider;

  private final Provider<LiveRcPortalApi> liveRcPortalApiProvider;

  private final Provider<LiveRcLiveClient> liveRcLiveClientProvider;

  private final Provider<EverlapsPortalApi> everlapsPortalApiProvider;

  private final Provider<LiveTelemetryRepository> telemetryRepositoryProvider;

  private final Provider<LapRepository> lapRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<IntercomEngine> intercomEngineProvider;

  private final Provider<CoachRelay> coachRelayProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<RaceSessionRepository> raceSessionRepositoryProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  /**
   * Only stores the fifteen providers, in the same order as the fields and create(). Nothing is
   * resolved at construction.
   */
  public PitwallForegroundService_MembersInjector(Provider<RaceAudioEngine> audioEngineProvider,
      Provider<ElbeVoWebSocketClient> wsClientProvider,
      Provider<DemoRaceSource> demoRaceSourceProvider,
      Provider<EverlapsLiveClient> everlapsLiveClientProvider,
      Provider<LiveRcPortalApi> liveRcPortalApiProvider,
      Provider<LiveRcLiveClient> liveRcLiveClientProvider,
      Provider<EverlapsPortalApi> everlapsPortalApiProvider,
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<LapRepository> lapRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<IntercomEngine> intercomEngineProvider, Provider<CoachRelay> coachRelayProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<RaceSessionRepository> raceSessionRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.audioEngineProvider = audioEngineProvider;
    this.wsClientProvider = wsClientProvider;
    this.demoRaceSourceProvider = demoRaceSourceProvider;
    this.everlapsLiveClientProvider = everlapsLiveClientProvider;
    this.liveRcPortalApiProvider = liveRcPortalApiProvider;
    this.liveRcLiveClientProvider = liveRcLiveClientProvider;
    this.everlapsPortalApiProvider = everlapsPortalApiProvider;
    this.telemetryRepositoryProvider = telemetryRepositoryProvider;
    this.lapRepositoryProvider = lapRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.intercomEngineProvider = intercomEngineProvider;
    this.coachRelayProvider = coachRelayProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.raceSessionRepositoryProvider = raceSessionRepositoryProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  /**
   * Returns the MembersInjector interface type, so callers see only injectMembers and not the
   * concrete class.
   */
  public static MembersInjector<PitwallForegroundService> create(
      Provider<RaceAudioEngine> audioEngineProvider,
      Provider<ElbeVoWebSocketClient> wsClientProvider,
      Provider<DemoRaceSource> demoRaceSourceProvider,
      Provider<EverlapsLiveClient> everlapsLiveClientProvider,
      Provider<LiveRcPortalApi> liveRcPortalApiProvider,
      Provider<LiveRcLiveClient> liveRcLiveClientProvider,
      Provider<EverlapsPortalApi> everlapsPortalApiProvider,
      Provider<LiveTelemetryRepository> telemetryRepositoryProvider,
      Provider<LapRepository> lapRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<IntercomEngine> intercomEngineProvider, Provider<CoachRelay> coachRelayProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<RaceSessionRepository> raceSessionRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    return new PitwallForegroundService_MembersInjector(audioEngineProvider, wsClientProvider, demoRaceSourceProvider, everlapsLiveClientProvider, liveRcPortalApiProvider, liveRcLiveClientProvider, everlapsPortalApiProvider, telemetryRepositoryProvider, lapRepositoryProvider, settingsRepositoryProvider, intercomEngineProvider, coachRelayProvider, authRepositoryProvider, raceSessionRepositoryProvider, textosDeForaProvider);
  }

  /**
   * Fields are filled in declaration order, one provider call per field. If a provider throws, the
   * fields before it are already set and those after it keep their prior values. Calling this
   * twice replaces every field with newly resolved values.
   */
  @Override
  public void injectMembers(PitwallForegroundService instance) {
    // The audio engine is assigned first, before any network client or repository.
    injectAudioEngine(instance, audioEngineProvider.get());
    injectWsClient(instance, wsClientProvider.get());
    injectDemoRaceSource(instance, demoRaceSourceProvider.get());
    // Everlaps and LiveRc each arrive as two separate dependencies, a live client and a portal
    // API, injected independently of each other.
    injectEverlapsLiveClient(instance, everlapsLiveClientProvider.get());
    injectLiveRcPortalApi(instance, liveRcPortalApiProvider.get());
    injectLiveRcLiveClient(instance, liveRcLiveClientProvider.get());
    injectEverlapsPortalApi(instance, everlapsPortalApiProvider.get());
    // Telemetry, lap and settings repositories come after all timing sources. The order only
    // matters if a provider depends on side effects of an earlier one.
    injectTelemetryRepository(instance, telemetryRepositoryProvider.get());
    injectLapRepository(instance, lapRepositoryProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectIntercomEngine(instance, intercomEngineProvider.get());
    injectCoachRelay(instance, coachRelayProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectRaceSessionRepository(instance, raceSessionRepositoryProvider.get());
    // TextosDeFora is the last field set, so once this line runs all fifteen fields hold provider
    // values.
    injectTextosDeFora(instance, textosDeForaProvider.get());
  }

  /**
   * Each static helper writes straight into the service field with no check and overwrites any
   * earlier value. Tests or other code can set one field without building the whole injector.
   */
  public static void injectAudioEngine(PitwallForegroundService instance,
      RaceAudioEngine audioEngine) {
    instance.audioEngine = audioEngine;
  }

  /**
   * Sets the web socket client field directly, bypassing injectMembers and its providers.
   */
  public static void injectWsClient(PitwallForegroundService instance, ElbeVoWebSocketClient wsClient) {
    instance.wsClient = wsClient;
  }

  /**
   * Sets the demo race source independently of the live timing clients.
   */
  public static void injectDemoRaceSource(PitwallForegroundService instance,
      DemoRaceSource demoRaceSource) {
    instance.demoRaceSource = demoRaceSource;
  }

  public static void injectEverlapsLiveClient(PitwallForegroundService instance,
      EverlapsLiveClient everlapsLiveClient) {
    instance.everlapsLiveClient = everlapsLiveClient;
  }

  public static void injectLiveRcPortalApi(PitwallForegroundService instance,
      LiveRcPortalApi liveRcPortalApi) {
    instance.liveRcPortalApi = liveRcPortalApi;
  }

  public static void injectLiveRcLiveClient(PitwallForegroundService instance,
      LiveRcLiveClient liveRcLiveClient) {
    instance.liveRcLiveClient = liveRcLiveClient;
  }

  public static void injectEverlapsPortalApi(PitwallForegroundService instance,
      EverlapsPortalApi everlapsPortalApi) {
    instance.everlapsPortalApi = everlapsPortalApi;
  }

  public static void injectTelemetryRepository(PitwallForegroundService instance,
      LiveTelemetryRepository telemetryRepository) {
    instance.telemetryRepository = telemetryRepository;
  }

  public static void injectLapRepository(PitwallForegroundService instance,
      LapRepository lapRepository) {
    instance.lapRepository = lapRepository;
  }

  public static void injectSettingsRepository(PitwallForegroundService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectIntercomEngine(PitwallForegroundService instance,
      IntercomEngine intercomEngine) {
    instance.intercomEngine = intercomEngine;
  }

  /**
   * The coach relay is set separately from the intercom engine above, so either can be replaced
   * alone.
   */
  public static void injectCoachRelay(PitwallForegroundService instance, CoachRelay coachRelay) {
    instance.coachRelay = coachRelay;
  }

  public static void injectAuthRepository(PitwallForegroundService instance,
      AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectRaceSessionRepository(PitwallForegroundService instance,
      RaceSessionRepository raceSessionRepository) {
    // The race session repository is assigned directly. Any object passed here, including one
    // shared with other components, becomes the service's instance.
    instance.raceSessionRepository = raceSessionRepository;
  }

  public static void injectTextosDeFora(PitwallForegroundService instance,
      TextosDeFora textosDeFora) {
    // This assignment is the last step injectMembers takes.
    instance.textosDeFora = textosDeFora;
  }
}
