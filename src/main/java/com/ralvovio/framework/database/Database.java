package com.ralvovio.framework.database;

import java.util.HashMap;
import java.util.Map;

/**
 * The models' store: one Database, and its Table, per model class, made on first use and kept.
 */
public class Database<T> {
    private static final Map<Class<?>, Database<?>> databases = new HashMap<>();

    private final Table table = new Table();

    @SuppressWarnings("unchecked")
    public static synchronized <T> Database<T>.Table table(Class<T> model) {
        Database<T> database = (Database<T>) databases.get(model);
        if (database == null) {
            database = new Database<>();
            databases.put(model, database);
        }
        return database.table;
    }

    /**
     * The table of one model class.
     */
    public class Table {
    }
}
