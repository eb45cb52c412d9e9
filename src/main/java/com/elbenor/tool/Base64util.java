/*
 * Static Base64 helpers over android.util.Base64 with DEFAULT flags. They encode text or bytes to
 * a Base64 String or bytes, and decode Base64 text to bytes, a UTF-8 string or a GBK string.
 * Methods taking a String return null for null input, and every method returns null when encoding
 * or decoding throws, for example an IllegalArgumentException from malformed Base64.
 */
package com.elbenor.tool;

import android.util.Base64;

/**
 * Base64编码、解码类
 */
public class Base64util {

    /*
    将字符串进行BASE64编码
     */
    public static String getFromBASE64ByteEncode(String s) {
        if (s == null)
            return null;
        try {
            // Base64.DEFAULT inserts a newline every 76 output characters.
            byte[] b = Base64.encode(s.getBytes("utf-8"), Base64.DEFAULT);
            // Base64 output is ASCII, so building the String with the platform default charset
            // gives the same text under any ASCII-compatible default.
            return new String(b);

        } catch (Exception e) {
            return null;
        }
    }

    /*
    将二进制进行BASE64编码
     */
    public static String getFromBASE64StringEncode(byte[] bytes) {
        if (bytes.length < 0)
            return null;
        try {
            byte[] b = Base64.encode(bytes, Base64.DEFAULT);
            return new String(b);

        } catch (Exception e) {
            return null;
        }
    }

    /*
    将二进制进行BASE64编码
     */
    public static byte[] getFromBASE64ByteEncode(byte[] bytes) {
        if (bytes.length < 0)
            return null;
        try {
            return Base64.encode(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            return null;
        }
    }

    /*
    将BASE64编码的字符串转成二进制
     */
    public static byte[] getFromBASE64Byte(String s) {
        if (s == null)
            return null;
        try {
            // Returns raw bytes with no charset applied; use the Utf or gbk variants to get text.
            return Base64.decode(s.getBytes(), Base64.DEFAULT);

        } catch (Exception e) {
            return null;
        }
    }

    /*
        将BASE64编码的字符串转成utf-8格式的字符串
        */
    public static String getFromBASE64StringUtf(String s) {
        if (s == null)
            return null;
        try {
            byte[] b = Base64.decode(s.getBytes(), Base64.DEFAULT);
            // Pairs with getFromBASE64ByteEncode(String): both sides use UTF-8, so the text that
            // was encoded comes back here.
            return new String(b, "utf-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFromBASE64gbkString(String s){
        if (s == null)
            return null;
        try {
            byte[] b = Base64.decode(s.getBytes(), Base64.DEFAULT);
            // Same decoding, but the bytes are read as GBK; an unsupported charset name throws,
            // and the exception is caught, giving null.
            return new String(b,"gbk");

        } catch (Exception e) {
            return null;
        }
    }
}
