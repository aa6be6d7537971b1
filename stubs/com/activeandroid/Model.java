/* Replacement for the ActiveAndroid ORM's Model: a row of its @Table, fields read and written by reflection (see README). */
package com.activeandroid;

public abstract class Model {
    Long id;

    public Model() {
    }

    public Long getId() {
        return id;
    }

    /** Inserts the row, or updates it once saved; returns its id. */
    public Long save() {
        id = ActiveAndroid.save(this);
        return id;
    }

    public void delete() {
        ActiveAndroid.delete(getClass(), "Id = ?", new String[]{String.valueOf(id)});
        id = null;
    }
}
