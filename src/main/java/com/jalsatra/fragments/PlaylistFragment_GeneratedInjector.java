/*
 * Declares one method that injects dependencies into a PlaylistFragment.
 */
package com.jalsatra.fragments;

public interface PlaylistFragment_GeneratedInjector {
  void injectPlaylistFragment(PlaylistFragment playlistFragment);
}
