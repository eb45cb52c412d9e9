package com.elbenor.constant;

public class Constants {
    /** 升级检查接口地址; the system property update_url points it elsewhere, e.g. at the update-server stand-in. */
    public static final String update_url=System.getProperty("update_url", "https://update.example/checkAuthAndCheckUpgrade");
    public static final String LOCAL_BASE_PATH="AnyPDFReader"; //文件存储存储原目录
    /**
     * Relative path, "AnyPDFReader/APK"; callers prepend the storage root.
     */
    public static final String LOCAL_APK_PATH=LOCAL_BASE_PATH+"/APK";

}
