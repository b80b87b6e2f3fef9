/*
 * Registers IntercomViewModel with Hilt's view-model lookup. BindsModule adds the view model to
 * the ViewModel map under a lazy class key. KeyModule adds the same key to the key set with the
 * value true.
 */
package com.elbevo.coach.intercom;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class IntercomViewModel_HiltModules {
  /**
   * The private constructor makes this class only a holder for its two nested modules.
   */
  private IntercomViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(IntercomViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(IntercomViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(IntercomViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
