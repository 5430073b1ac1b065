package com.ralvovio.framework.helpers;

/**
 * One key and value of a JSON object that JsonHelper.build puts together.
 */
public class SubJson {
    final String key;
    final Object value;

    public SubJson(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
