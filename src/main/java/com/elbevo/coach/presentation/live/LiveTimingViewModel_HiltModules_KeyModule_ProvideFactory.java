/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. Both get() and the static provide() delegate
 * to it, so the result is always true.
 */
package com.elbevo.coach.presentation.live;

import dagger.internal.Factory;

public final class LiveTimingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveTimingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveTimingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the single instance is created lazily, and thread-safely through JVM class
   * initialization, the first time create() runs.
   */
  private static final class InstanceHolder {
    private static final LiveTimingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveTimingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
