/*
 * Fills MainActivity's AuthRepository and FavoritesRepository fields from two providers.
 * injectMembers pulls one instance from each provider and writes it through the static setters,
 * which can also be called on their own.
 */
package com.elbevo.coach;

import com.elbevo.coach.auth.AuthRepository;
import com.elbevo.coach.data.repository.FavoritesRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  public MainActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider) {
    return new MainActivity_MembersInjector(authRepositoryProvider, favoritesRepositoryProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each call runs get() once per provider, auth first and then favorites; fresh instances or
    // shared singletons come from the provider's own scoping.
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectFavoritesRepository(instance, favoritesRepositoryProvider.get());
  }

  // Assigns the field directly, so MainActivity must keep the field non-private, since the
  // injector sits in the same package.
  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectFavoritesRepository(MainActivity instance,
      FavoritesRepository favoritesRepository) {
    instance.favoritesRepository = favoritesRepository;
  }
}
