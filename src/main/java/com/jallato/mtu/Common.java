package com.jallato.mtu;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Common {

    /**
     * The app's folder in external storage, created when missing. The path ends with a separator,
     * so a file name can be appended to it.
     */
    public static String getAppPath(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator;
    }
}
