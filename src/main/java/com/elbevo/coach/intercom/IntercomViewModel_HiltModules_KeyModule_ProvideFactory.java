/*
 * Hands the KeyModule marker value to Dagger. One shared stateless instance serves every create()
 * call, and get() boxes the boolean that provide() forwards from KeyModule.
 */
package com.elbevo.coach.intercom;

import dagger.internal.Factory;

public final class IntercomViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static IntercomViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return IntercomViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building INSTANCE until create() first touches it, and JVM class
   * initialization makes that happen exactly once.
   */
  private static final class InstanceHolder {
    private static final IntercomViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new IntercomViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
