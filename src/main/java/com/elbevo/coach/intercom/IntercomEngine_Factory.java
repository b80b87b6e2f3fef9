/*
 * Builds IntercomEngine objects for Dagger from eight dependencies. Construction only records the
 * providers, and nothing is resolved until get(). Each get() then pulls one value from every
 * provider and forwards them through newInstance to the engine constructor, in that constructor's
 * parameter order. The create method is a static equivalent of the constructor.
 */
package com.elbevo.coach.intercom;

import android.content.Context;

import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.engine.RaceAudioEngine;
import com.elbevo.coach.i18n.TextosDeFora;
import com.elbevo.coach.session.RaceSessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class IntercomEngine_Factory implements Factory<IntercomEngine> {
  /**
   * There is one provider per IntercomEngine constructor parameter. All are final and set once, so
   * a factory keeps the same sources for its whole life.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<IntercomAudioRouter> audioRouterProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<RaceAudioEngine> raceAudioEngineProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<RaceSessionRepository> sessionRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<TextosDeFora> textosProvider;

  public IntercomEngine_Factory(Provider<Context> appContextProvider,
      Provider<IntercomAudioRouter> audioRouterProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<RaceAudioEngine> raceAudioEngineProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<RaceSessionRepository> sessionRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TextosDeFora> textosProvider) {
    this.appContextProvider = appContextProvider;
    this.audioRouterProvider = audioRouterProvider;
    this.httpClientProvider = httpClientProvider;
    this.raceAudioEngineProvider = raceAudioEngineProvider;
    this.settingsProvider = settingsProvider;
    this.sessionRepoProvider = sessionRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.textosProvider = textosProvider;
  }

  @Override
  public IntercomEngine get() {
    // Each provider is asked exactly once per call, in the order the arguments are written,
    // because Java evaluates arguments left to right. If one provider throws, the providers after
    // it are not read and no engine is built. A successful call always constructs a new engine.
    return newInstance(appContextProvider.get(), audioRouterProvider.get(), httpClientProvider.get(), raceAudioEngineProvider.get(), settingsProvider.get(), sessionRepoProvider.get(), authRepoProvider.get(), textosProvider.get());
  }

  /**
   * Equivalent to calling the constructor with the same eight providers in the same order.
   */
  public static IntercomEngine_Factory create(Provider<Context> appContextProvider,
      Provider<IntercomAudioRouter> audioRouterProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<RaceAudioEngine> raceAudioEngineProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<RaceSessionRepository> sessionRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<TextosDeFora> textosProvider) {
    return new IntercomEngine_Factory(appContextProvider, audioRouterProvider, httpClientProvider, raceAudioEngineProvider, settingsProvider, sessionRepoProvider, authRepoProvider, textosProvider);
  }

  /**
   * The parameter order must match the IntercomEngine constructor exactly. Each reference is
   * handed straight to it, so a caller that already holds instances can build an engine directly.
   */
  public static IntercomEngine newInstance(Context appContext, IntercomAudioRouter audioRouter,
      OkHttpClient httpClient, RaceAudioEngine raceAudioEngine, SettingsRepository settings,
      RaceSessionRepository sessionRepo, AuthRepository authRepo, TextosDeFora textos) {
    return new IntercomEngine(appContext, audioRouter, httpClient, raceAudioEngine, settings, sessionRepo, authRepo, textos);
  }
}
