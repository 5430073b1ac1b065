package com.ralvovio.framework;

/**
 * Framework switches. apiLogRequest makes response handlers log every parsed response body; it is
 * off unless the app turns it on.
 */
public class Config {
    public static boolean apiLogRequest = false;
}
