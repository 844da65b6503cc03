// Stand-in for Capacitor's InternalUtils: package info of an installed package.
package com.getcapacitor.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class InternalUtils {

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, 0);
    }
}
