/*
 * Holds an alias entry for the user at openId, with pinyin and audio strings and an extension map.
 * decode assigns ids 1 to 5 and skips unknown ids.
 */
package com.alibaba.wukong.idl.user.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

/**
 * 用户备注
 */
public final class AliasModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public String alias;

    @FieldId(3)
    public String pinyin;

    @FieldId(4)
    public String audio;

    @FieldId(5)
    public Map<String, String> extension;

    @Override
    public void decode(int index, Object data) {
        switch (index) {
            case 1:
                openId = (Long) data;
                break;
            case 2:
                alias = (String) data;
                break;
            case 3:
                pinyin = (String) data;
                break;
            case 4:
                audio = (String) data;
                break;
            case 5:
                // Unchecked cast: only the Map type is checked; keys and values are assumed to be
                // strings.
                extension = (Map<String, String>) data;
                break;
            default:
                break;
        }
    }
}
