package com.jalsatra;

/**
 * SingletonC implements this; its injectJalsatra has no members to set.
 */
public interface Jalsatra_GeneratedInjector {
  void injectJalsatra(Jalsatra jalsatra);
}
