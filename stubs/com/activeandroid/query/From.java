/* Replacement for the ActiveAndroid ORM's From: a select or delete on one table with an optional where clause whose arguments are bound (see README). */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private String[] args;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    /** clause has one "?" per argument. */
    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching rows; empty for a delete. */
    public <T extends Model> List<T> execute() {
        return run(null);
    }

    private <T extends Model> List<T> run(String limit) {
        if (delete) {
            ActiveAndroid.delete(table, where, args);
            return new ArrayList<T>();
        }
        return ActiveAndroid.select(table, where, args, limit);
    }
}
