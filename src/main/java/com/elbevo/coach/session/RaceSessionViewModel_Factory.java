/*
 * Produces RaceSessionViewModel instances for Dagger by holding nine dependency providers and
 * resolving all of them whenever get() is called. The constructor, create(), get() and
 * newInstance() all use the same positional order: repository, pass, auth, settings,
 * ConfiguracaoDaEquipa, Json, IntercomEngine, TextosDeFora and account. Adding or reordering a
 * dependency therefore means changing all four together. The factory caches nothing, so every
 * get() yields a new view model.
 */
package com.elbevo.coach.session;

import com.elbevo.coach.account.AccountRepository;
import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.local.SettingsRepository;
import com.elbevo.coach.data.repository.PassRepository;
import com.elbevo.coach.i18n.TextosDeFora;
import com.elbevo.coach.intercom.IntercomEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class RaceSessionViewModel_Factory implements Factory<RaceSessionViewModel> {
  private final Provider<RaceSessionRepository> repositoryProvider;

  private final Provider<PassRepository> passRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * Resolved like the others at get() time, so the view model receives whatever object this
   * provider returns rather than one kept by the factory.
   */
  private final Provider<ConfiguracaoDaEquipa> configuracaoDaEquipaProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<IntercomEngine> intercomEngineProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  /**
   * Stores the providers without calling them, so no dependency is built until the first get().
   */
  public RaceSessionViewModel_Factory(Provider<RaceSessionRepository> repositoryProvider,
      Provider<PassRepository> passRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ConfiguracaoDaEquipa> configuracaoDaEquipaProvider, Provider<Json> jsonProvider,
      Provider<IntercomEngine> intercomEngineProvider, Provider<TextosDeFora> textosDeForaProvider,
      Provider<AccountRepository> accountRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.passRepositoryProvider = passRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.configuracaoDaEquipaProvider = configuracaoDaEquipaProvider;
    this.jsonProvider = jsonProvider;
    this.intercomEngineProvider = intercomEngineProvider;
    this.textosDeForaProvider = textosDeForaProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
  }

  @Override
  public RaceSessionViewModel get() {
    // Nine provider calls run left to right for each view model. If any provider throws, the
    // exception leaves this method and no view model is returned.
    return newInstance(repositoryProvider.get(), passRepositoryProvider.get(), authRepositoryProvider.get(), settingsRepositoryProvider.get(), configuracaoDaEquipaProvider.get(), jsonProvider.get(), intercomEngineProvider.get(), textosDeForaProvider.get(), accountRepositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the same nine providers in the same order.
   */
  public static RaceSessionViewModel_Factory create(Provider<RaceSessionRepository> repositoryProvider,
      Provider<PassRepository> passRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ConfiguracaoDaEquipa> configuracaoDaEquipaProvider, Provider<Json> jsonProvider,
      Provider<IntercomEngine> intercomEngineProvider, Provider<TextosDeFora> textosDeForaProvider,
      Provider<AccountRepository> accountRepositoryProvider) {
    return new RaceSessionViewModel_Factory(repositoryProvider, passRepositoryProvider, authRepositoryProvider, settingsRepositoryProvider, configuracaoDaEquipaProvider, jsonProvider, intercomEngineProvider, textosDeForaProvider, accountRepositoryProvider);
  }

  /**
   * Builds directly from already-resolved dependencies and bypasses the providers. The positional
   * order must match the RaceSessionViewModel constructor exactly.
   */
  public static RaceSessionViewModel newInstance(RaceSessionRepository repository,
      PassRepository passRepository, AuthRepository authRepository,
      SettingsRepository settingsRepository, ConfiguracaoDaEquipa configuracaoDaEquipa, Json json,
      IntercomEngine intercomEngine, TextosDeFora textosDeFora, AccountRepository accountRepository) {
    return new RaceSessionViewModel(repository, passRepository, authRepository, settingsRepository, configuracaoDaEquipa, json, intercomEngine, textosDeFora, accountRepository);
  }
}
