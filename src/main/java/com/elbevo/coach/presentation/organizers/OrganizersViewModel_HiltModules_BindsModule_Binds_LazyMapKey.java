package com.elbevo.coach.presentation.organizers;

import dagger.internal.IdentifierNameString;

/**
 * The class name behind the BindsModule.Binds map key, as a string so the key class loads only
 * when its view model is asked for.
 */
@IdentifierNameString
public final class OrganizersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.elbevo.coach.presentation.organizers.OrganizersViewModel";

  static OrganizersViewModel keepFieldType;
}
