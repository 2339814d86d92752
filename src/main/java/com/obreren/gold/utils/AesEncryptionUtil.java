/*
 * Decrypts a Base64 string with AES in CBC mode, building the 16-byte key and IV from the UTF-8
 * bytes of the given strings.
 */
package com.obreren.gold.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 价格数据的 AES/CBC/PKCS5Padding 解密。密钥和向量取前 16 字节，不足 16 字节时补 0。
 */
public class AesEncryptionUtil {

    public static String decrypt(String data, String key, String iv) {
        try {
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            byte[] ivBytes = Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            // Base64 is decoded with DEFAULT flags, which accept line breaks in the input.
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.d("AesEncryptionUtil", "解密失败: " + e.getMessage());
            // Any failure, such as bad Base64, a wrong key or bad padding, returns null, so
            // callers must check for it.
            return null;
        }
    }
}
