package com.jalsatra.di;

import androidx.annotation.Nullable;

import com.hosopy.actioncable.ActionCable;
import com.hosopy.actioncable.Consumer;
import com.jalsatra.Config;
import com.ralvovio.framework.FD;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;

import java.net.URI;

@Module
@InstallIn(ActivityRetainedComponent.class)
public class SocketModule {

    /**
     * The venue socket's connection, built like MainActivity's users socket: the stored cable
     * token in the "token" query, reconnecting up to 100 times. It connects at once, so the
     * subscriptions PlaylistWebSocket creates are sent. Null when the URL is not valid, which
     * PlaylistWebSocket reports as failed.
     */
    @Provides
    @ActivityRetainedScoped
    @Nullable
    public Consumer provideConsumer() {
        try {
            URI uri = new URI(Config.getWebsocketUrl() + "?token=" + FD.prefs().get(Config.CABLE_TOKEN));

            Consumer.Options options = new Consumer.Options();
            options.reconnection = true;
            options.reconnectionMaxAttempts = 100;

            Consumer consumer = ActionCable.createConsumer(uri, options);
            consumer.connect();
            return consumer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
