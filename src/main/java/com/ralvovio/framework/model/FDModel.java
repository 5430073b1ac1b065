package com.ralvovio.framework.model;

import com.ralvovio.framework.database.Database;

import java.io.Serializable;

/**
 * Base of the app's models: the id that subclasses set from their JSON, and the model's table.
 */
public class FDModel<T> implements Serializable {
    protected long id;

    public long getId() {
        return id;
    }

    public static <M extends FDModel<M>> Database<M>.Table fd(Class<M> model) {
        return Database.table(model);
    }
}
