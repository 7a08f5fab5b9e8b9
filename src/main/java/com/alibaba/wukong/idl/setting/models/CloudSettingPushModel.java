/*
 * Bundles a list of CloudSettingModel entries with a latestVersion value, both set through decode.
 */
package com.alibaba.wukong.idl.setting.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class CloudSettingPushModel implements Marshal {
  /* 设置内容 */
  @FieldId(1)
  public List<CloudSettingModel> cloudSettings;

  /* 最新版本号 */
  @FieldId(2)
  public Long latestVersion;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        // Unchecked cast; a null value simply clears the list field.
        cloudSettings = (List<CloudSettingModel>)value;
        break;
      case 2:
        latestVersion = (Long)value;
        break;
    }
  }
}
