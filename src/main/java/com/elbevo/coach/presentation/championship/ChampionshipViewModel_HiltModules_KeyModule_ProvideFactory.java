/*
 * Gives Dagger KeyModule's marker value as a Factory<Boolean>; create() returns one shared
 * instance.
 */
package com.elbevo.coach.presentation.championship;

import dagger.internal.Factory;

public final class ChampionshipViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChampionshipViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChampionshipViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first create() call, so the single instance is built
   * lazily and only once.
   */
  private static final class InstanceHolder {
    private static final ChampionshipViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChampionshipViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
