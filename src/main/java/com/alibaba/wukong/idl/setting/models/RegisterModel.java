/*
 * Wraps one byte array of cloud setting data, assigned by decode only when the field id is 1.
 */
package com.alibaba.wukong.idl.setting.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * 使用设置参数的客户端注册结构体
 */
public final class RegisterModel implements Marshal {
  @FieldId(1)
  public byte[] cloudSettingBytes;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        cloudSettingBytes = (byte[])value;
        break;
    }
  }
}
