/*
 * Describes one sync package: the startSeq to endSeq range, latest timestamp, maxPts, a hasMore
 * flag and the list of SyncDataModel items, each set by decode.
 */
package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * 同步数据包
 */
public final class SyncPushPackageModel implements Marshal {
  /* 包起始seq */
  @FieldId(1)
  public Long startSeq;

  /* 包结束seq */
  @FieldId(2)
  public Long endSeq;

  /* 最近一条消息的时间戳 */
  @FieldId(3)
  public Long timestamp;

  /* 最大条目序列号 */
  @FieldId(4)
  public Long maxPts;

  /* 是否还有数据 */
  @FieldId(5)
  public Boolean hasMore;

  /* 同步数据 */
  @FieldId(6)
  public List<SyncDataModel> data;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        startSeq = (Long)value;
        break;
      case 2:
        endSeq = (Long)value;
        break;
      case 3:
        timestamp = (Long)value;
        break;
      case 4:
        maxPts = (Long)value;
        break;
      case 5:
        // hasMore is a boxed Boolean, so it stays null rather than false when field 5 never
        // arrives.
        hasMore = (Boolean)value;
        break;
      case 6:
        data = (List<SyncDataModel>)value;
        break;
    }
  }
}
