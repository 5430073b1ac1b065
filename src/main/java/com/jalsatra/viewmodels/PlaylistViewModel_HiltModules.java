/*
 * Registers PlaylistViewModel for Hilt's view model lookup under its fully qualified class name.
 * BindsModule puts the instance into a ViewModel map and KeyModule adds the same name to a string
 * set, so the two keys must stay identical.
 */
package com.jalsatra.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PlaylistViewModel_HiltModules {
  private PlaylistViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.jalsatra.viewmodels.PlaylistViewModel")
    public abstract ViewModel binds(PlaylistViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.jalsatra.viewmodels.PlaylistViewModel";
    }
  }
}
