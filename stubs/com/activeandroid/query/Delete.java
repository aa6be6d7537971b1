/* Replacement for the ActiveAndroid ORM's Delete query (see README). */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
