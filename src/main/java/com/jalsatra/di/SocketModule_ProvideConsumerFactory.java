/*
 * Dagger factory yielding a Consumer from the held SocketModule's provideConsumer. The static
 * provideConsumer does the same for any given module, and create builds a factory.
 */
package com.jalsatra.di;

import com.hosopy.actioncable.Consumer;

import dagger.internal.Factory;

public final class SocketModule_ProvideConsumerFactory implements Factory<Consumer> {
  private final SocketModule module;

  public SocketModule_ProvideConsumerFactory(SocketModule module) {
    this.module = module;
  }

  @Override
  public Consumer get() {
    return provideConsumer(module);
  }

  public static SocketModule_ProvideConsumerFactory create(SocketModule module) {
    return new SocketModule_ProvideConsumerFactory(module);
  }

  public static Consumer provideConsumer(SocketModule instance) {
    return instance.provideConsumer();
  }
}
