/* Replacement for the ActiveAndroid ORM's Select query (see README). */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
