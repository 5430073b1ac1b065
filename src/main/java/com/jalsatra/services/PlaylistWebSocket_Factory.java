/*
 * Dagger Factory that builds a PlaylistWebSocket from a Consumer supplied by the injected
 * Provider.
 */
package com.jalsatra.services;

import com.hosopy.actioncable.Consumer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaylistWebSocket_Factory implements Factory<PlaylistWebSocket> {
  private final Provider<Consumer> consumerProvider;

  public PlaylistWebSocket_Factory(Provider<Consumer> consumerProvider) {
    this.consumerProvider = consumerProvider;
  }

  @Override
  public PlaylistWebSocket get() {
    // Asks the provider for a Consumer on every call and wraps it in a new PlaylistWebSocket.
    return newInstance(consumerProvider.get());
  }

  public static PlaylistWebSocket_Factory create(Provider<Consumer> consumerProvider) {
    return new PlaylistWebSocket_Factory(consumerProvider);
  }

  public static PlaylistWebSocket newInstance(Consumer consumer) {
    return new PlaylistWebSocket(consumer);
  }
}
