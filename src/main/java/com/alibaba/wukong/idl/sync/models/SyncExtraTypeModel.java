/*
 * Carries only an integer type, which decode sets for field id 1 and leaves alone for any other
 * id.
 */
package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 同步其他类型数据
 */
public final class SyncExtraTypeModel implements Marshal {
  /* 同步数据的类型 */
  @FieldId(1)
  public Integer type;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        type = (Integer)value;
        break;
    }
  }
}
