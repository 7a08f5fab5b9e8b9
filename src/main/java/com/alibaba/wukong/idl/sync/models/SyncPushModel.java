/*
 * Combines a SyncPushPackageModel and a SyncExtraTypeModel; decode stores each nested object it
 * receives, choosing the slot by field id.
 */
package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class SyncPushModel implements Marshal {
  @FieldId(1)
  public SyncPushPackageModel syncPushPackage;

  @FieldId(2)
  public SyncExtraTypeModel syncExtraType;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        syncPushPackage = (SyncPushPackageModel)value;
        break;
      case 2:
        syncExtraType = (SyncExtraTypeModel)value;
        break;
    }
  }
}
