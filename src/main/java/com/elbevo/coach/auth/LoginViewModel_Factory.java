/*
 * Supplies LoginViewModel instances from four providers: the Google sign-in helper, the auth
 * repository, the favorites repository and the outside-text source. get resolves all four and
 * passes them to newInstance in the constructor's parameter order. Reordering the fields or the
 * constructor parameters therefore has to be matched in both places.
 */
package com.elbevo.coach.auth;

import com.elbevo.coach.data.repository.FavoritesRepository;
import com.elbevo.coach.i18n.TextosDeFora;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds LoginViewModel from its four providers, in constructor order.
 */
public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<GoogleSignIn> googleSignInProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  public LoginViewModel_Factory(Provider<GoogleSignIn> googleSignInProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.googleSignInProvider = googleSignInProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  @Override
  public LoginViewModel get() {
    // Each get asks every provider anew and builds a fresh view model; the factory keeps no
    // instance of its own.
    return newInstance(googleSignInProvider.get(), authRepositoryProvider.get(), favoritesRepositoryProvider.get(), textosDeForaProvider.get());
  }

  /**
   * Static entry point for wiring the graph. It only stores the providers and resolves none of
   * them until get is called.
   */
  public static LoginViewModel_Factory create(Provider<GoogleSignIn> googleSignInProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    return new LoginViewModel_Factory(googleSignInProvider, authRepositoryProvider, favoritesRepositoryProvider, textosDeForaProvider);
  }

  public static LoginViewModel newInstance(GoogleSignIn googleSignIn,
      AuthRepository authRepository, FavoritesRepository favoritesRepository,
      TextosDeFora textosDeFora) {
    return new LoginViewModel(googleSignIn, authRepository, favoritesRepository, textosDeFora);
  }
}
