/*
 * Wraps KeyModule.provide() in a Factory<Boolean>. Both get() and the static provide() delegate to
 * it and always yield true.
 */
package com.elbevo.coach.presentation.organizers;

import dagger.internal.Factory;

public final class OrganizersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OrganizersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OrganizersViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The single shared instance is built lazily on the first call to create(), and JVM class
   * initialization makes that thread-safe.
   */
  private static final class InstanceHolder {
    private static final OrganizersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OrganizersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
