/*
 * Process-wide cache from entity class to its TableInfo, created lazily through the holder class
 * on the first getInstance call. getTableInfo builds and stores a missing entry with
 * TableInfo.fromClass. If two threads miss at once, both may build one, and the later put wins, as
 * it does for registerTableInfo.
 */
package com.alibaba.bee;

import com.alibaba.bee.impl.table.TableEntry;

import java.util.concurrent.ConcurrentHashMap;

public class TableInfoCache {


    static class Holder {
        public static TableInfoCache INSTANCE = new TableInfoCache();
    }

    private TableInfoCache() {
    }

    public void registerTableInfo(Class<? extends TableEntry> clazz, TableInfo<? extends TableEntry> info) {
        tableInfos.put(clazz, info);
    }


    public TableInfo<?> getTableInfo(Class<? extends TableEntry> clazz) {
        TableInfo<?> info = tableInfos.get(clazz);
        if (info == null) {
            info = TableInfo.fromClass(clazz);
            if (info != null) {
                registerTableInfo(clazz, info);
            }
        }
        return info;
    }


    public static TableInfoCache getInstance() {
        return Holder.INSTANCE;
    }


    private ConcurrentHashMap<Class<?>, TableInfo<?>> tableInfos = new ConcurrentHashMap<Class<?>, TableInfo<?>>();
}
