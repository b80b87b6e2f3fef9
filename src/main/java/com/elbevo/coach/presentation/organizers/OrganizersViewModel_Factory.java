/*
 * Builds OrganizersViewModel instances. get() resolves the single EventRepository provider on
 * every call and passes the result to newInstance, which calls the constructor. create() wraps a
 * provider in a new factory.
 */
package com.elbevo.coach.presentation.organizers;

import com.elbevo.coach.data.repository.EventRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrganizersViewModel_Factory implements Factory<OrganizersViewModel> {
  private final Provider<EventRepository> repositoryProvider;

  public OrganizersViewModel_Factory(Provider<EventRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public OrganizersViewModel get() {
    // Returns a new view model on each call; its repository is whatever the provider yields at
    // that moment.
    return newInstance(repositoryProvider.get());
  }

  public static OrganizersViewModel_Factory create(
      Provider<EventRepository> repositoryProvider) {
    return new OrganizersViewModel_Factory(repositoryProvider);
  }

  public static OrganizersViewModel newInstance(EventRepository repository) {
    return new OrganizersViewModel(repository);
  }
}
