/*
 * Holds a list of NoticeModel items, set from index 1 in decode; the list cast does not check
 * element types, and other indexes are ignored.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class NoticeListModel implements Marshal {

    @FieldId(1)
    public List<NoticeModel> noticeModels;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                noticeModels = (List<NoticeModel>) data;
                break;
            default:
                break;
        }
    }

}
