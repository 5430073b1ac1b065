package com.jalsatra.di;

import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

/**
 * Application-wide bindings. It binds nothing yet: the socket bindings live in SocketModule, for
 * as long as a retained activity.
 */
@Module
@InstallIn(SingletonComponent.class)
public class AppModule {
}
