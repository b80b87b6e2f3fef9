package com.elbevo.coach.session;

import dagger.internal.IdentifierNameString;

/**
 * The class name behind the KeyModule.Provide map key, as a string so the key class loads only
 * when its view model is asked for.
 */
@IdentifierNameString
public final class RaceSessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.elbevo.coach.session.RaceSessionViewModel";

  static RaceSessionViewModel keepFieldType;
}
