package com.elbevo.coach.admin;

import dagger.internal.IdentifierNameString;

/**
 * The class name behind the KeyModule.Provide map key, as a string so the key class loads only
 * when its view model is asked for.
 */
@IdentifierNameString
public final class AdminViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.elbevo.coach.admin.AdminViewModel";

  static AdminViewModel keepFieldType;
}
