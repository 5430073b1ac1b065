/*
 * Dagger Factory that creates PlaylistViewModel instances, each from a PlaylistWebSocket taken
 * from the injected Provider.
 */
package com.jalsatra.viewmodels;

import com.jalsatra.services.PlaylistWebSocket;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaylistViewModel_Factory implements Factory<PlaylistViewModel> {
  private final Provider<PlaylistWebSocket> playlistWebSocketProvider;

  public PlaylistViewModel_Factory(Provider<PlaylistWebSocket> playlistWebSocketProvider) {
    this.playlistWebSocketProvider = playlistWebSocketProvider;
  }

  @Override
  public PlaylistViewModel get() {
    // Builds a new PlaylistViewModel on every call; whether the socket is shared depends on how
    // the provider is scoped.
    return newInstance(playlistWebSocketProvider.get());
  }

  public static PlaylistViewModel_Factory create(
      Provider<PlaylistWebSocket> playlistWebSocketProvider) {
    return new PlaylistViewModel_Factory(playlistWebSocketProvider);
  }

  /**
   * Lets a caller that already holds a PlaylistWebSocket build the view model without a provider.
   */
  public static PlaylistViewModel newInstance(PlaylistWebSocket playlistWebSocket) {
    return new PlaylistViewModel(playlistWebSocket);
  }
}
