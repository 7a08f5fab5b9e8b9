/*
 * Carries a list of NoticeModel entries, filled through decode by field id.
 */
package com.alibaba.wukong.idl.push.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * 下行消息结构体
 */
public final class NoticeListModel implements Marshal {
  @FieldId(1)
  public List<NoticeModel> noticeModels;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        // Unchecked cast: the list's element types are not verified here.
        noticeModels = (List<NoticeModel>)value;
        break;
    }
  }
}
