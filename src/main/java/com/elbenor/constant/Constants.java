package com.elbenor.constant;

public class Constants {
    public static final String update_url="https://update.example/checkAuthAndCheckUpgrade"; //升级检查接口地址
    public static final String LOCAL_BASE_PATH="AnyPDFReader"; //文件存储存储原目录
    /**
     * Relative path, "AnyPDFReader/APK"; callers prepend the storage root.
     */
    public static final String LOCAL_APK_PATH=LOCAL_BASE_PATH+"/APK";

}
