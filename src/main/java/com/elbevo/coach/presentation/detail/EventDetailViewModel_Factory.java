/*
 * Builds an EventDetailViewModel from three dependencies: an EventRepository, a
 * FavoritesRepository and a TextosDeFora. The constructor only stores the three providers. Nothing
 * is resolved until get(), which asks each provider in turn and hands the results to newInstance,
 * so each call makes a new view model.
 */
package com.elbevo.coach.presentation.detail;

import com.elbevo.coach.data.repository.EventRepository;
import com.elbevo.coach.data.repository.FavoritesRepository;
import com.elbevo.coach.i18n.TextosDeFora;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventDetailViewModel_Factory implements Factory<EventDetailViewModel> {
  private final Provider<EventRepository> repositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<TextosDeFora> textosDeForaProvider;

  public EventDetailViewModel_Factory(Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    this.repositoryProvider = repositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.textosDeForaProvider = textosDeForaProvider;
  }

  @Override
  public EventDetailViewModel get() {
    // Arguments reach the constructor by position, so this order and newInstance's must match the
    // view model's constructor: event repository, favorites repository, then TextosDeFora.
    return newInstance(repositoryProvider.get(), favoritesRepositoryProvider.get(), textosDeForaProvider.get());
  }

  public static EventDetailViewModel_Factory create(
      Provider<EventRepository> repositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<TextosDeFora> textosDeForaProvider) {
    return new EventDetailViewModel_Factory(repositoryProvider, favoritesRepositoryProvider, textosDeForaProvider);
  }

  public static EventDetailViewModel newInstance(EventRepository repository,
      FavoritesRepository favoritesRepository, TextosDeFora textosDeFora) {
    return new EventDetailViewModel(repository, favoritesRepository, textosDeFora);
  }
}
