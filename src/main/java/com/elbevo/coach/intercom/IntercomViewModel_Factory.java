/*
 * Builds IntercomViewModel objects for Dagger from seven providers stored at construction. Each
 * get() resolves every provider once and passes the results through newInstance to the view model
 * constructor. The view model receives the already-built IntercomEngine rather than the router,
 * HTTP client or race audio engine that the engine itself needs.
 */
package com.elbevo.coach.intercom;

import android.content.Context;

import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.i18n.TextosDeFora;
import com.elbevo.coach.session.ConfiguracaoDaEquipa;
import com.elbevo.coach.session.RaceSessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IntercomViewModel_Factory implements Factory<IntercomViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<IntercomEngine> engineProvider;

  private final Provider<RaceSessionRepository> sessionRepoProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<SettingsRepository> settingsProvider;

  /**
   * This is the only dependency here that IntercomEngine_Factory does not take.
   */
  private final Provider<ConfiguracaoDaEquipa> teamConfigProvider;

  private final Provider<TextosDeFora> textosProvider;

  public IntercomViewModel_Factory(Provider<Context> appContextProvider,
      Provider<IntercomEngine> engineProvider,
      Provider<RaceSessionRepository> sessionRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<SettingsRepository> settingsProvider,
      Provider<ConfiguracaoDaEquipa> teamConfigProvider, Provider<TextosDeFora> textosProvider) {
    this.appContextProvider = appContextProvider;
    this.engineProvider = engineProvider;
    this.sessionRepoProvider = sessionRepoProvider;
    this.authRepoProvider = authRepoProvider;
    this.settingsProvider = settingsProvider;
    this.teamConfigProvider = teamConfigProvider;
    this.textosProvider = textosProvider;
  }

  @Override
  public IntercomViewModel get() {
    // Arguments are resolved left to right, from the context through to TextosDeFora. An exception
    // from any provider stops construction before the view model is built. Each successful call
    // constructs a new view model.
    return newInstance(appContextProvider.get(), engineProvider.get(), sessionRepoProvider.get(), authRepoProvider.get(), settingsProvider.get(), teamConfigProvider.get(), textosProvider.get());
  }

  public static IntercomViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<IntercomEngine> engineProvider,
      Provider<RaceSessionRepository> sessionRepoProvider,
      Provider<AuthRepository> authRepoProvider, Provider<SettingsRepository> settingsProvider,
      Provider<ConfiguracaoDaEquipa> teamConfigProvider, Provider<TextosDeFora> textosProvider) {
    return new IntercomViewModel_Factory(appContextProvider, engineProvider, sessionRepoProvider, authRepoProvider, settingsProvider, teamConfigProvider, textosProvider);
  }

  /**
   * The parameter order must mirror the IntercomViewModel constructor. The static form lets code
   * that already holds the seven values skip the providers.
   */
  public static IntercomViewModel newInstance(Context appContext, IntercomEngine engine,
      RaceSessionRepository sessionRepo, AuthRepository authRepo, SettingsRepository settings,
      ConfiguracaoDaEquipa teamConfig, TextosDeFora textos) {
    return new IntercomViewModel(appContext, engine, sessionRepo, authRepo, settings, teamConfig, textos);
  }
}
