/*
 * Pairs an integer objectType with its raw byte data; decode sets whichever field matches the id.
 */
package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 同步数据包
 */
public final class SyncDataModel implements Marshal {
  /* 同步数据类型 */
  @FieldId(1)
  public Integer objectType;

  /* 同步数据内容 */
  @FieldId(2)
  public byte[] data;


  @Override
  public void decode(int fd, Object value) {
    // Ids other than 1 and 2 are ignored.
    switch (fd) {
      case 1:
        objectType = (Integer)value;
        break;
      case 2:
        data = (byte[])value;
        break;
    }
  }
}
