/*
 * Creates TeamPilotPickerViewModel instances from a single EventRepository provider, resolving it
 * on each get() and passing the result to the constructor through newInstance. The constructor and
 * create() only store the provider.
 */
package com.elbevo.coach.session;

import com.elbevo.coach.data.repository.EventRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TeamPilotPickerViewModel_Factory implements Factory<TeamPilotPickerViewModel> {
  private final Provider<EventRepository> repositoryProvider;

  public TeamPilotPickerViewModel_Factory(Provider<EventRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TeamPilotPickerViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static TeamPilotPickerViewModel_Factory create(
      Provider<EventRepository> repositoryProvider) {
    return new TeamPilotPickerViewModel_Factory(repositoryProvider);
  }

  /**
   * Skips the provider, for callers that already hold an EventRepository.
   */
  public static TeamPilotPickerViewModel newInstance(EventRepository repository) {
    return new TeamPilotPickerViewModel(repository);
  }
}
