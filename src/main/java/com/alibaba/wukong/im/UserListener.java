package com.alibaba.wukong.im;

import java.util.List;

/**
 * Told on the UI thread of users added to the local store, of changed profiles and of changed aliases.
 */
public interface UserListener {

    void onAdded(List<User> users);

    void onChanged(List<User> users);

    void onAliasChanged(List<User> users);
}
