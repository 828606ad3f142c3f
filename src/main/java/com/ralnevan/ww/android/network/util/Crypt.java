/*
 * Static hashing helpers. sha1Hex turns a string into the 40-digit lowercase hex SHA-1 digest.
 * hmacSHA1 signs a string with a key and returns the Base64 of the HMAC-SHA1 result, which
 * DonkeyOAuth uses as the OAuth signature. Both take bytes with String.getBytes(), the platform
 * default charset. Neither throws: failures are printed, and sha1Hex then gives null while
 * hmacSHA1 gives "".
 */
package com.ralnevan.ww.android.network.util;

import com.ralnevan.global.android.util.Base64;
import com.ralnevan.global.android.util.MLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypt
{
    private static final String TAG = "Crypt";

    /**
     * 渡された文字列のSHA-1ハッシュ値を生成する。
     * 
     * @param src
     *            SHA-1変換対象の文字列
     * @return 変換されたHEXの文字列
     */
    public static String sha1Hex(String src)
    {
        // Stays null when SHA-1 is unavailable.
        String hashString = null;

        try
        {
            MessageDigest digestSHA1 = MessageDigest.getInstance("SHA-1");
            digestSHA1.reset();
            digestSHA1.update(src.getBytes());
            // new BigInteger(1, ...) reads the 20 bytes as a non-negative number; the %040x format
            // pads it back to 40 digits, since a digest starting with a zero byte would otherwise
            // print fewer.
            byte[] hashByte = digestSHA1.digest();

            // hash値を16進文字列に変換する一般的な方法で変換
            hashString = String.format("%040x", new BigInteger(1, hashByte));
            // Both logs show the same digest, once converted by format and once by
            // getHashHexString.
            MLog.v(TAG, "sha-1 format  :" + hashString);

            // hash値をバイト処理でmaskしてHEX変換
            MLog.v(TAG, "sha-1 conv hex:" + getHashHexString(hashByte));

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return hashString;
    }

    /**
     * 渡された文字列をHMAC_SHA1ハッシュ値にし、その後さらにBase64へエンコードする。 最後に余分なスペースをトリムして返却する。
     * 
     * @param key
     *            署名に用いる鍵
     * @param src
     *            署名暗号化を行う文字列
     * @return 署名暗号化を行った結果の文字列
     */
    public static String hmacSHA1(String key, String src)
    {
        // Returned unchanged when any step throws, for example when key or src is null.
        String hash = "";

        try
        {
            // 共有鍵設定
            SecretKeySpec sk = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(sk);

            // HMAC算出
            byte[] result = mac.doFinal(src.getBytes());
            // 改行なしでBase64エンコード
            result = Base64.encode(result, 2);
            hash = new String(result).trim();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Hex形式に変換です。
     * 
     * @return Hex形式に変換された文字列
     */
    private static String getHashHexString(byte[] hash)
    {
        StringBuffer sb = new StringBuffer();
        int cnt = hash.length;
        for (int i = 0; i < cnt; i++)
        {
            // Each byte becomes two hex digits, high nibble then low, and & 0x0f masks away the
            // sign bits that >> carries down. For example, byte 0xA5 (-91) >> 4 is -6, which masks
            // to 10 and is written "a"; -91 & 0x0f is 5, so the pair is "a5".
            sb.append(Integer.toHexString((hash[i] >> 4) & 0x0f));
            sb.append(Integer.toHexString(hash[i] & 0x0f));
        }

        return sb.toString();
    }
}
