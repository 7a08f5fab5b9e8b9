/*
 * Returns the free bytes on the data partition, using getAvailableBytes where the API level allows
 * it and blocks multiplied by block size otherwise.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alibaba.wukong.utils.AndroidTools;

import java.io.File;

public class StorageUtils {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableInternalSize() {
        long available;

        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());

        if (AndroidTools.isCompatibleApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            available = statFs.getAvailableBytes();
        } else {
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();

            // For example, 1,000 free blocks of 4,096 bytes give 4,096,000 bytes; both factors are
            // long, so the product does not overflow int.
            available = availableBlocks * blockSize;
        }

        return available;
    }
}
