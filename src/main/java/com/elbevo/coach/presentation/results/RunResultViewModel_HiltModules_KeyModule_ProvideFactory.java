/*
 * Presents KeyModule.provide() as a Factory<Boolean>. Both get() and the static provide() delegate
 * to it and always return true.
 */
package com.elbevo.coach.presentation.results;

import dagger.internal.Factory;

public final class RunResultViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RunResultViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RunResultViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The single instance is built lazily on the first call to create(), and JVM class
   * initialization makes that thread-safe.
   */
  private static final class InstanceHolder {
    private static final RunResultViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RunResultViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
