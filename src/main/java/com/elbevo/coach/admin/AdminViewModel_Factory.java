/*
 * Supplies AdminViewModel instances. get resolves the admin repository, the app config repository
 * and the outside-text source from their providers, then passes them by position to newInstance,
 * the single call site of the constructor. create and newInstance are static, so callers can build
 * either the factory or a view model directly.
 */
package com.elbevo.coach.admin;

import com.elbevo.coach.data.repository.AppConfigRepository;
import com.elbevo.coach.i18n.TextosDeFora;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds AdminViewModel from its three providers, in constructor order.
 */
public final class AdminViewModel_Factory implements Factory<AdminViewModel> {
  private final Provider<AdminRepository> repositoryProvider;

  private final Provider<AppConfigRepository> appConfigRepositoryProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  public AdminViewModel_Factory(Provider<AdminRepository> repositoryProvider,
      Provider<AppConfigRepository> appConfigRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appConfigRepositoryProvider = appConfigRepositoryProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  @Override
  public AdminViewModel get() {
    // The providers are read in constructor order on every call and a fresh view model comes out
    // each time. Any sharing of that view model is decided by whoever holds the result.
    return newInstance(repositoryProvider.get(), appConfigRepositoryProvider.get(), textosDeForaProvider.get());
  }

  public static AdminViewModel_Factory create(Provider<AdminRepository> repositoryProvider,
      Provider<AppConfigRepository> appConfigRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    return new AdminViewModel_Factory(repositoryProvider, appConfigRepositoryProvider, textosDeForaProvider);
  }

  public static AdminViewModel newInstance(AdminRepository repository,
      AppConfigRepository appConfigRepository, TextosDeFora textosDeFora) {
    return new AdminViewModel(repository, appConfigRepository, textosDeFora);
  }
}
