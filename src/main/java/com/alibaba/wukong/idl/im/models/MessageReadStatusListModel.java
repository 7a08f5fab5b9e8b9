/*
 * Wraps a list of DeliveryMessageReadStatusModel entries in readStatusList, which decode sets for
 * index 1 only.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class MessageReadStatusListModel implements Marshal {

    @FieldId(1)
    public List<DeliveryMessageReadStatusModel> readStatusList;

    /**
     * The List cast checks only the list type, not its elements; any other index is ignored.
     */
    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                readStatusList = (List<DeliveryMessageReadStatusModel>) data;
                break;
            default:
                break;
        }
    }

}
