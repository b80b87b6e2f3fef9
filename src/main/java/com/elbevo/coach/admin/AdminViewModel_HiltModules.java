/*
 * Puts AdminViewModel into Hilt's view-model lookup through two modules keyed by the same lazy
 * class key: one supplies the instance, the other marks the key as present.
 */
package com.elbevo.coach.admin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminViewModel_HiltModules {
  private AdminViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected AdminViewModel as an entry of the ViewModel map.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AdminViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AdminViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks the key as present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AdminViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
