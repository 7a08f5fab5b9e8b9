/*
 * Holds one pushed item: a type, raw byte content and a string message id, each assigned by decode
 * according to its field id.
 */
package com.alibaba.wukong.idl.push.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 下行单条消息结构体
 */
public final class PayloadModel implements Marshal {
  /* 消息类型 */
  @FieldId(1)
  public Integer type;

  /* 消息内容 */
  @FieldId(2)
  public byte[] content;

  /* 消息Id */
  @FieldId(3)
  public String pushMessageId;


  @Override
  public void decode(int fd, Object value) {
    // Case labels mirror the @FieldId numbers, so changing one without the other breaks decoding
    // of that field.
    switch (fd) {
      case 1:
        type = (Integer)value;
        break;
      case 2:
        content = (byte[])value;
        break;
      case 3:
        pushMessageId = (String)value;
        break;
    }
  }
}
