/*
 * Registers PilotSelectionViewModel with Hilt's view-model maps through two Dagger modules that
 * share the same lazy class key. BindsModule adds the instance binding to the HiltViewModelMap.
 * KeyModule adds a boolean entry under that key to the key set.
 */
package com.elbevo.coach.presentation.selection;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PilotSelectionViewModel_HiltModules {
  private PilotSelectionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PilotSelectionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PilotSelectionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PilotSelectionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key matters in the key set, and the value is always true.
      return true;
    }
  }
}
