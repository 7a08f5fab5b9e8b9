/*
 * Carries one log record: an integer code and level, a message, and the uid, app, OS and device
 * details that identify its source, each set by decode.
 */
package com.alibaba.wukong.idl.trace.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class LogModel implements Marshal {
  @FieldId(1)
  public Integer code;

  @FieldId(2)
  public String uid;

  @FieldId(3)
  public String app;

  @FieldId(4)
  public String appVer;

  @FieldId(5)
  public String os;

  @FieldId(6)
  public String osVer;

  @FieldId(7)
  public String manufacturer;

  @FieldId(8)
  public String model;

  @FieldId(9)
  public Integer level;

  @FieldId(10)
  public String message;


  @Override
  public void decode(int fd, Object value) {
    // Ten cases match the ten @FieldId numbers; code and level expect Integer values, the other
    // eight expect String, and any other id is ignored.
    switch (fd) {
      case 1:
        code = (Integer)value;
        break;
      case 2:
        uid = (String)value;
        break;
      case 3:
        app = (String)value;
        break;
      case 4:
        appVer = (String)value;
        break;
      case 5:
        os = (String)value;
        break;
      case 6:
        osVer = (String)value;
        break;
      case 7:
        manufacturer = (String)value;
        break;
      case 8:
        model = (String)value;
        break;
      case 9:
        level = (Integer)value;
        break;
      case 10:
        message = (String)value;
        break;
    }
  }
}
