package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told on the UI thread of follow relations that changed.
 */
public interface FollowListener {

    void onChanged(List<Follow> follows);
}
