/*
 * Registers RunResultViewModel with Hilt through two Dagger modules. BindsModule binds the
 * injected instance into the Hilt view-model map keyed by its class. KeyModule contributes the
 * same class key to the view-model key set.
 */
package com.elbevo.coach.presentation.results;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RunResultViewModel_HiltModules {
  private RunResultViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RunResultViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RunResultViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RunResultViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The map value is always true; the class key is what records the registration.
      return true;
    }
  }
}
