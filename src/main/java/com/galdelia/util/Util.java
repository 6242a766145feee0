/*
 * Shared SDK helpers for text files in the app's private storage, AES encryption of cache text,
 * logging wrappers and hex formatting. encrypt and decrypt form a pair: the first 16 decoded bytes
 * are the IV and the rest is ciphertext, so decrypt accepts only what encrypt produced. Cache
 * files are written as writeFile(encrypt(json)) and read back as decrypt(readFile(...)), as the
 * tests do.
 */
package com.galdelia.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK共通のファイル入出力・暗号化・ログ出力のユーティリティ。
 */
public class Util {

    // キャッシュファイル（アクティベーション・イベント）の暗号鍵（AES-128）
    private static final byte[] CACHE_KEY = "jbcp-cache-key-1".getBytes(StandardCharsets.UTF_8);
    /**
     * CBC with PKCS5 padding always yields whole 16-byte blocks: a 5-byte text becomes 16 bytes of
     * ciphertext, 32 bytes with the IV.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * アプリのプライベート領域のファイルを読み込む。ファイルがない場合は null を返す。
     */
    public static String readFile(Context context, String fileName) {
        // A missing file raises FileNotFoundException, an IOException, which is why the result is
        // null rather than an error.
        try (FileInputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            // Decoding the whole buffer once avoids splitting a multi-byte UTF-8 character across
            // 4096-byte chunks.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * アプリのプライベート領域のファイルに文字列を書き込む（上書き）。
     */
    public static void writeFile(Context context, String data, String fileName) {
        // MODE_PRIVATE replaces any existing content; a failure is only logged, so the caller
        // cannot tell that the write was lost.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("Util", "writeFile failed: " + fileName, e);
        }
    }

    /**
     * AESで暗号化し、IVと暗号文をBase64の文字列にする。
     */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CACHE_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf keeps the IV at the front and zero-fills the rest, which the ciphertext then
            // overwrites.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@link #encrypt(String)} の文字列を復号する。null または復号できない文字列の場合は null を返す。
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            // At least one byte must follow the IV; 16 bytes or fewer cannot contain ciphertext.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CACHE_KEY, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logV(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * バイト列を16進数の文字列にする。
     */
    public static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking turns a byte of -1 into 255, printed as "ff", so each byte gives exactly two
            // digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
