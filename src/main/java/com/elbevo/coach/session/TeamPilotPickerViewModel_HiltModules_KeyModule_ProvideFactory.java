/*
 * Wraps TeamPilotPickerViewModel's KeyModule.provide() in a Dagger Factory of Boolean whose one
 * instance lives in InstanceHolder.
 */
package com.elbevo.coach.session;

import dagger.internal.Factory;

public final class TeamPilotPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamPilotPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamPilotPickerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this nested class only when create() first touches it, so INSTANCE is
   * built once, on demand.
   */
  private static final class InstanceHolder {
    private static final TeamPilotPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamPilotPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
