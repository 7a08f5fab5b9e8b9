/*
 * Stand-in for com.alibaba.fastjson.serializer.SerializerFeature: the features that
 * com.selrovel.pack.common.JsonCast sets on its SerializeWriter.
 */
package com.alibaba.fastjson.serializer;

public enum SerializerFeature {
    /** '/' is written as "\/". */
    WriteSlashAsSpecial,
    /** a tab is written as "\t" (Gson always does). */
    WriteTabAsSpecial,
    /** Gson has no reference detection to turn off. */
    DisableCircularReferenceDetect,
    /** off: fields stay in declaration order, as Gson writes them. */
    SortField
}
