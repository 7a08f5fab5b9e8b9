/*
 * Describes one follow relation: target openId, integer status, a tag and a last-modified value,
 * filled field by field through decode.
 */
package com.alibaba.wukong.idl.relation.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 关注结构体
 */
public final class FollowModel implements Marshal {
  /* 目标id */
  @FieldId(1)
  public Long openId;

  /* 关注状态 */
  @FieldId(2)
  public Integer status;

  /* 互动标签 */
  @FieldId(3)
  public Long tag;

  /* 最后修改时间 */
  @FieldId(4)
  public Long lastModify;


  @Override
  public void decode(int fd, Object value) {
    // Each case casts to the boxed field type, so a mismatched value throws ClassCastException;
    // unknown ids are ignored.
    switch (fd) {
      case 1:
        openId = (Long)value;
        break;
      case 2:
        status = (Integer)value;
        break;
      case 3:
        tag = (Long)value;
        break;
      case 4:
        lastModify = (Long)value;
        break;
    }
  }
}
