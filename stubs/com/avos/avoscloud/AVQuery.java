/* Replacement for the cloud SDK's AVQuery: constraints, order, paging and includes evaluated by the
 * in-process store (Server), with a per-query result cache for the cache policies. */
package com.avos.avoscloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    public enum CachePolicy {
        CACHE_ELSE_NETWORK, CACHE_ONLY, CACHE_THEN_NETWORK, IGNORE_CACHE, NETWORK_ELSE_CACHE
    }

    final String className;
    private final Class<T> cls;
    /** {key, op, encoded value}; op is eq, ne, gt, lt, gte, in or exists. */
    final List<Object[]> where = new ArrayList<>();
    List<List<Object[]>> ors;
    /** Keys, "-key" for descending; the first is the primary key. */
    final List<String> order = new ArrayList<>();
    final List<String> includes = new ArrayList<>();
    int limit = -1;
    int skip;
    private CachePolicy policy = CachePolicy.IGNORE_CACHE;

    AVQuery(String className, Class<T> cls) {
        this.className = className;
        this.cls = cls;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> cls) {
        return AVObject.getQuery(cls);
    }

    /** Rows matching any of the queries; constraints added to the result are ANDed. */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className, queries.get(0).cls);
        q.ors = new ArrayList<>();
        for (AVQuery<T> s : queries) {
            q.ors.add(s.where);
        }
        return q;
    }

    public static void clearAllCachedResults() {
        Server.clearCache();
    }

    private AVQuery<T> where(String key, String op, Object value) {
        where.add(new Object[]{key, op, Server.encode(value)});
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        return where(key, "eq", value);
    }

    /** A missing field counts as not equal. */
    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        return where(key, "ne", value);
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        return where(key, "gt", value);
    }

    public AVQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        return where(key, "gte", value);
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        return where(key, "lt", value);
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        return where(key, "in", values);
    }

    public AVQuery<T> whereExists(String key) {
        return where(key, "exists", null);
    }

    public AVQuery<T> orderByAscending(String key) {
        order.clear();
        order.add(key);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        order.clear();
        order.add("-" + key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        order.add("-" + key);
        return this;
    }

    /** Dotted paths: "a.b" includes a, and b inside a when that is a pointer. */
    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        return limit(limit);
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> setSkip(int skip) {
        return skip(skip);
    }

    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        this.policy = policy;
        return this;
    }

    public List<T> find() throws AVException {
        return find(policy);
    }

    public int count() throws AVException {
        return (Integer) run(true, policy);
    }

    public T get(String objectId) throws AVException {
        whereEqualTo("objectId", objectId);
        List<T> list = find();
        if (list.isEmpty()) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "Object is not found.");
        }
        return list.get(0);
    }

    public void deleteAll() throws AVException {
        for (T o : find(CachePolicy.IGNORE_CACHE)) {
            o.delete();
        }
    }

    /** CACHE_THEN_NETWORK answers twice: first from the cache (or error 120), then from the store. */
    public void findInBackground(FindCallback<T> callback) {
        // Both finds run to completion before this method returns, so the cached answer (or the
        // 120 error) is always posted to the main thread ahead of the store answer, where the SDK
        // runs them asynchronously.
        if (policy == CachePolicy.CACHE_THEN_NETWORK) {
            Server.background(() -> find(CachePolicy.CACHE_ONLY), callback::done);
        }
        Server.background(() -> find(policy), callback::done);
    }

    public void countInBackground(final CountCallback callback) {
        if (policy == CachePolicy.CACHE_THEN_NETWORK) {
            Server.background(() -> run(true, CachePolicy.CACHE_ONLY), (n, e) -> callback.done(n == null ? 0 : (Integer) n, e));
        }
        Server.background(() -> run(true, policy), (n, e) -> callback.done(n == null ? 0 : (Integer) n, e));
    }

    public void getInBackground(final String objectId, GetCallback<T> callback) {
        Server.background(() -> get(objectId), callback::done);
    }

    @SuppressWarnings("unchecked")
    private List<T> find(CachePolicy p) throws AVException {
        List<T> out = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) run(false, p)) {
            T o = (T) AVObject.create(cls, className);
            o.apply(row);
            out.add(o);
        }
        return out;
    }

    /** Rows (or the count) from the cache or the store; store answers are always cached. */
    private Object run(boolean count, CachePolicy p) throws AVException {
        String key = JSON.toJSONString(new Object[]{className, where, ors, order, limit, skip, includes, count},
                SerializerFeature.MapSortField);
        if (p == CachePolicy.CACHE_ONLY || p == CachePolicy.CACHE_ELSE_NETWORK) {
            Object hit = Server.cached(key);
            if (hit != null) {
                return hit;
            }
            if (p == CachePolicy.CACHE_ONLY) {
                throw new AVException(AVException.CACHE_MISS, "Cache missing");
            }
        }
        // Unlike the SDK, where IGNORE_CACHE neither reads nor saves the cache, every policy that
        // reaches here stores its answer, and NETWORK_ELSE_CACHE never falls back to the cache
        // because Server.query throws no AVException.
        return Server.query(this, count, key);
    }
}
