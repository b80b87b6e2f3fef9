/*
 * Declares two Dagger modules that enter TeamPilotPickerViewModel into Hilt's view-model lookup.
 * BindsModule maps the class key to the view model as a ViewModel, and KeyModule puts the same key
 * in the key set.
 */
package com.elbevo.coach.session;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamPilotPickerViewModel_HiltModules {
  /**
   * The private constructor leaves the outer class as a holder for the two modules only.
   */
  private TeamPilotPickerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeamPilotPickerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TeamPilotPickerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TeamPilotPickerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
