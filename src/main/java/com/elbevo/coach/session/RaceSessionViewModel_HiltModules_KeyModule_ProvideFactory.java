/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. A single instance is shared and
 * created lazily the first time create() reads InstanceHolder.
 */
package com.elbevo.coach.session;

import dagger.internal.Factory;

public final class RaceSessionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the true result, so each call yields Boolean.TRUE.
    return provide();
  }

  public static RaceSessionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RaceSessionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RaceSessionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RaceSessionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
