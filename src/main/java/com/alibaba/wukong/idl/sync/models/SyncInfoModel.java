/*
 * Holds the pts, seq and timestamp values as boxed Longs, each filled in by decode from its field
 * id.
 */
package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 同步信息
 */
public final class SyncInfoModel implements Marshal {
  /* 最大条目序列号 */
  @FieldId(1)
  public Long pts;

  /* 最大可见消息序列号 */
  @FieldId(2)
  public Long seq;

  /* 时间戳 */
  @FieldId(3)
  public Long timestamp;


  @Override
  public void decode(int fd, Object value) {
    // Fields never decoded stay null, since they are boxed types with no defaults.
    switch (fd) {
      case 1:
        pts = (Long)value;
        break;
      case 2:
        seq = (Long)value;
        break;
      case 3:
        timestamp = (Long)value;
        break;
    }
  }
}
