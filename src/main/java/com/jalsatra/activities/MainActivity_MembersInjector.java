package com.jalsatra.activities;

import com.jalsatra.services.PlaylistWebSocket;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.annotation.processing.Generated;
import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@Generated(
    value = "dagger.internal.codegen.ComponentProcessor",
    comments = "https://dagger.dev"
)
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PlaylistWebSocket> playlistWebSocketProvider;

  public MainActivity_MembersInjector(Provider<PlaylistWebSocket> playlistWebSocketProvider) {
    this.playlistWebSocketProvider = playlistWebSocketProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<PlaylistWebSocket> playlistWebSocketProvider) {
    return new MainActivity_MembersInjector(playlistWebSocketProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectPlaylistWebSocket(instance, playlistWebSocketProvider.get());
  }

  @InjectedFieldSignature("com.jalsatra.activities.MainActivity.playlistWebSocket")
  public static void injectPlaylistWebSocket(MainActivity instance,
      PlaylistWebSocket playlistWebSocket) {
    instance.playlistWebSocket = playlistWebSocket;
  }
}
