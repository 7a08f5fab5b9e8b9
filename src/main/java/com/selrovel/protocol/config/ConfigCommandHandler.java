/*
 * Applies remote configuration commands to the static settings in Config and stores them through
 * DeviceInfo so loadConfig can restore them later. Two settings are handled: an SDK switch bit
 * field, where a set bit 0 turns keep-alive off, and a positive integer copied into
 * Config.MAX_RETRY_COUNT. The constructor schedules loadConfig on the IO executor, and doExecute
 * applies and stores the number that follows a known command name and a space.
 */
package com.selrovel.protocol.config;

import android.text.TextUtils;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.DeviceInfo;

import java.util.BitSet;

public class ConfigCommandHandler implements CommandHandler.Command {

    private com.selrovel.protocol.log.Logger log = LogManager2.getSdkLogger();



    public ConfigCommandHandler(IoExecutor ioExecutor) {
        if (ioExecutor != null) {
            // Loading runs later as a task on the executor, not inside the constructor; with a
            // null executor the stored values are never loaded.
            ioExecutor.execute(new IoExecutor.NamedTask("load-config") {
                @Override
                public void run() {
                    loadConfig();
                }
            });
        }
    }

    @Override
    public void doExecute(String body, Callback<String> callback) {
        if (TextUtils.isEmpty(body)) {
            callback.apply("required body command");
            return;
         }

        if(body.startsWith("lwp_switch_sdk")) {
            // The value is the second space-separated token, so "lwp_switch_sdk 1" yields 1; a
            // missing or unparseable number is ignored, and the callback still reports the command
            // as done.
            String[] cmds = body.split(" ");
            if(cmds.length>1) {
                try{
                    long sdkSwitch=Long.parseLong(cmds[1]);
                    applySdkSwitch(sdkSwitch,true);
                }catch (Exception e){}
            }
        }else if(body.startsWith("lwp_up_ver")){
            String[] cmds = body.split(" ");
            if(cmds.length>1) {
                try{
                    int ver=Integer.parseInt(cmds[1]);
                    // Zero and negative versions are ignored, so "lwp_up_ver 0" changes neither
                    // Config nor the stored value.
                    if(ver>0){
                        Config.MAX_RETRY_COUNT = ver;
                        saveInt("lwp_up_ver", ver);
                    }
                }catch (Exception e){}
            }
        }
        callback.apply(body + " execute done");
    }

    public void loadConfig(){
        //sdk开关，目前只用了第0位：置位时关闭保活
        long sdkSwitch=DeviceInfo.getLong("lwp_switch_sdk");
        applySdkSwitch(sdkSwitch,false);

        int upVer=DeviceInfo.getInt("lwp_up_ver", -1);
        if(upVer>0){
            Config.MAX_RETRY_COUNT=upVer;
        }
        log.debug("[configuration] load lwp upload version "+upVer);
    }

    private void applySdkSwitch(long sdkSwitch, boolean neadToStore) {
        BitSet sdkSwitchSet = BitSetUtils.toBitSet(sdkSwitch);
        // Only a set bit changes the flag; a clear bit 0 leaves ENABLE_KEEP_ALIVE as it was, so
        // keep-alive is never switched back on here.
        if (sdkSwitchSet.get(0)) {
            Config.ENABLE_KEEP_ALIVE = false;
        }
        if(neadToStore) {
            saveLong("lwp_switch_sdk", sdkSwitch);
        }
        log.debug(String.format("[configuration] load lwp switch sdk %s %s", sdkSwitch, neadToStore));
    }


    /**
     * Both savers store the number as its decimal string, for example 42 becomes "42".
     */
    public void saveLong(String key, long val){
        DeviceInfo.putString(key, ""+val);
    }

    public void saveInt(String key, int val){
        DeviceInfo.putString(key, ""+val);
    }
}
