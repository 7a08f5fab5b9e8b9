/*
 * Holds a day string with integer level and type values, each assigned by decode for field ids 1
 * to 3.
 */
package com.alibaba.wukong.idl.trace.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class PushTraceModel implements Marshal {
  @FieldId(1)
  public String day;

  @FieldId(2)
  public Integer level;

  @FieldId(3)
  public Integer type;


  @Override
  public void decode(int fd, Object value) {
    // Unlisted ids fall through without effect.
    switch (fd) {
      case 1:
        day = (String)value;
        break;
      case 2:
        level = (Integer)value;
        break;
      case 3:
        type = (Integer)value;
        break;
    }
  }
}
