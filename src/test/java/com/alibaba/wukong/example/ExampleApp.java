package com.alibaba.wukong.example;

import android.app.Application;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.IMEngine;

import java.net.URI;

/**
 * The host's part of the SDK's start, as the README shows it: the app's Application starts the SDK with
 * the server's address as its setting (here the system property "wukong.server"), signs in and prints
 * the session it got.
 */
public class ExampleApp extends Application {

    static volatile String session;

    @Override
    public void onCreate() {
        super.onCreate();
        IMEngine.launch(this, "demo-key", null, URI.create(System.getProperty("wukong.server")));
        AuthService.getInstance().login(null, "demo", 1001L, "secret", false, "Ann", new Callback<AuthInfo>() {
            @Override
            public void onSuccess(AuthInfo info) {
                session = "session " + info.getOpenId() + "@" + info.getDomain() + " " + info.getNickname();
                System.out.println(session);
            }

            @Override
            public void onException(String code, String reason) {
                System.out.println("login failed " + code + " " + reason);
            }

            @Override
            public void onProgress(AuthInfo data, int progress) {
            }
        });
    }
}
