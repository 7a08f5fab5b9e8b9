/*
 * Holds one page of FollowModel entries together with next and previous cursors, assigned by
 * decode according to field id.
 */
package com.alibaba.wukong.idl.relation.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class FollowPageModel implements Marshal {
  @FieldId(1)
  public List<FollowModel> models;

  @FieldId(2)
  public Long nextCursor;

  @FieldId(3)
  public Long previousCursor;


  @Override
  public void decode(int fd, Object value) {
    switch (fd) {
      case 1:
        // The list cast is unchecked, so a wrong element type only fails when an entry is read as
        // a FollowModel.
        models = (List<FollowModel>)value;
        break;
      case 2:
        nextCursor = (Long)value;
        break;
      case 3:
        previousCursor = (Long)value;
        break;
    }
  }
}
