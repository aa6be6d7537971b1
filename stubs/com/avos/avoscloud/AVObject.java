/* Replacement for the cloud SDK's AVObject: a row of a cloud class, saved to and read from the
 * in-process store (Server). Only changed keys and increments are sent on save. */
package com.avos.avoscloud;

import org.json.JSONArray;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject {
    String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    final Map<String, Object> data = new HashMap<>();
    final Set<String> dirty = new HashSet<>();
    final Map<String, Integer> incs = new HashMap<>();
    private boolean fetchWhenSave;

    public AVObject() {
        className = Server.classNameOf(getClass());
    }

    public static void registerSubclass(Class<? extends AVObject> cls) {
        Server.subclasses.put(Server.classNameOf(cls), cls);
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> cls) {
        return new AVQuery<>(Server.classNameOf(cls), cls);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
        incs.remove(key);
    }

    /** +1 here at once; the server adds 1 to its own value on save (a pending put wins). */
    public void increment(String key) {
        data.put(key, getLong(key) + 1);
        if (!dirty.contains(key)) {
            incs.merge(key, 1, Integer::sum);
        }
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** A stored list (also a put fastjson JSONArray) is returned as an org.json JSONArray. */
    public JSONArray getJSONArray(String key) {
        Object v = data.get(key);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        return v instanceof Collection ? new JSONArray((Collection<?>) v) : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        return (AVGeoPoint) data.get(key);
    }

    public <T extends AVObject> T getAVObject(String key, Class<T> cls) {
        return convert(data.get(key), cls);
    }

    @SuppressWarnings("unchecked")
    public <T extends AVUser> T getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (T) v : null;
    }

    public <T extends AVUser> T getAVUser(String key, Class<T> cls) {
        return convert(data.get(key), cls);
    }

    /** Uploads unsaved files first; objects held by pointer fields are not saved. */
    public void save() throws AVException {
        for (Object v : data.values()) {
            if (v instanceof AVFile) {
                ((AVFile) v).save();
            }
        }
        Map<String, Object> set = new HashMap<>();
        for (String k : dirty) {
            set.put(k, Server.encode(data.get(k)));
        }
        Map<String, Object> row = Server.save(className, objectId, set, incs);
        dirty.clear();
        incs.clear();
        if (!fetchWhenSave) {
            row.keySet().retainAll(Server.META);
        } else {
            row.keySet().removeIf(k -> data.get(k) instanceof AVObject);
        }
        apply(row);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        // Unlike the SDK, which saves on a worker thread, Server.background runs this save to
        // completion before saveInBackground returns; only the callback is posted to the main
        // thread, and with no callback the result and any AVException are dropped.
        Server.background(() -> {
            save();
            return null;
        }, callback == null ? null : (r, e) -> callback.done(e));
    }

    public void delete() throws AVException {
        Server.delete(className, objectId);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        Server.background(() -> {
            delete();
            return null;
        }, (r, e) -> callback.done(e));
    }

    /** Takes server data (a store row or a cloud-function map) into this object. */
    void apply(Map<String, ?> map) {
        for (Map.Entry<String, ?> e : map.entrySet()) {
            String k = e.getKey();
            if (k.equals("objectId")) {
                objectId = (String) e.getValue();
            } else if (k.equals("createdAt")) {
                createdAt = Server.date(e.getValue());
            } else if (k.equals("updatedAt")) {
                updatedAt = Server.date(e.getValue());
            } else if (!k.equals("__type") && !k.equals("className")) {
                data.put(k, Server.decode(e.getValue()));
            }
        }
    }

    /** A fresh, empty instance: cls if given, else the registered subclass of the cloud class. */
    static AVObject create(Class<?> cls, String className) {
        if (cls == null) {
            cls = Server.subclasses.get(className);
        }
        if (cls == null) {
            cls = "_User".equals(className) ? AVUser.class : AVObject.class;
        }
        try {
            AVObject o = (AVObject) cls.getDeclaredConstructor().newInstance();
            o.className = className;
            o.data.clear();
            o.dirty.clear();
            o.incs.clear();
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The same object if it already is a cls, else a cls copy of it; null for non-objects. */
    static <T extends AVObject> T convert(Object v, Class<T> cls) {
        if (!(v instanceof AVObject)) {
            return null;
        }
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        AVObject src = (AVObject) v;
        T t = cls.cast(create(cls, src.className));
        t.objectId = src.objectId;
        t.createdAt = src.createdAt;
        t.updatedAt = src.updatedAt;
        t.data.putAll(src.data);
        return t;
    }
}
