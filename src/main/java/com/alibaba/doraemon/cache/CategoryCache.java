/*
 * Adds an integer category to each cache key. The plain Cache write, read and remove calls are
 * routed to the abstract category-aware versions with category 0, so subclasses only implement the
 * category forms.
 */
package com.alibaba.doraemon.cache;

public abstract class CategoryCache implements Cache {

    public abstract boolean write(String key, int localCategory, byte[] buffer, byte[] description);

    public abstract boolean remove(String key, int localCategory);

    public abstract CacheEntity read(String key, int localCategory);

    public abstract int[] hasCategorys(String key);

    /**
     * localCategory = 0 the category is default value
     */
    @Override
    public boolean remove(String key) {
        return remove(key, 0);
    }

    public boolean write(String key, byte[] buffer) {
        // The short form stores a null description.
        return write(key, 0, buffer, null);
    }

    @Override
    public boolean write(String key, byte[] buffer, byte[] description) {
        return write(key, 0, buffer, description);
    }

    @Override
    public CacheEntity read(String key) {
        return read(key, 0);
    }
}
