/*
 * Describes one cloud setting entry: domain and user ids, module, key, value, effect scope and
 * version, with decode assigning each by field id.
 */
package com.alibaba.wukong.idl.setting.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class CloudSettingModel implements Marshal {
  /* 会话ID */
  @FieldId(1)
  public String domainId;

  /* 用户ID */
  @FieldId(2)
  public Long openId;

  /* 设置模块 */
  @FieldId(3)
  public String moduleName;

  /* 设置选项 */
  @FieldId(4)
  public String key;

  /* 设置参数 */
  @FieldId(5)
  public String settingValue;

  /* 影响范围 */
  @FieldId(6)
  public Integer effectScope;

  /* 版本号 */
  @FieldId(7)
  public Long version;


  @Override
  public void decode(int fd, Object value) {
    // Seven ids map one-to-one onto the seven annotated fields; any other id leaves the object
    // unchanged, and a value of the wrong type throws ClassCastException.
    switch (fd) {
      case 1:
        domainId = (String)value;
        break;
      case 2:
        openId = (Long)value;
        break;
      case 3:
        moduleName = (String)value;
        break;
      case 4:
        key = (String)value;
        break;
      case 5:
        settingValue = (String)value;
        break;
      case 6:
        effectScope = (Integer)value;
        break;
      case 7:
        version = (Long)value;
        break;
    }
  }
}
