/*
 * Wraps KeyModule.provide() as a Dagger Factory of Boolean, whose get() returns the boxed result
 * of that call. create() returns one shared instance kept in a nested holder class, which the JVM
 * initialises once, on first access.
 */
package com.elbevo.coach.presentation.selection;

import dagger.internal.Factory;

public final class PilotSelectionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PilotSelectionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PilotSelectionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays creating the single instance until create() first reads INSTANCE.
   */
  private static final class InstanceHolder {
    private static final PilotSelectionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PilotSelectionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
