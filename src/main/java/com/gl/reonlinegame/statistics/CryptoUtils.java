/*
 * Builds the encrypted sign string sent with each statistics request and assembles the RSA public
 * key used to protect that sign in the headers.
 */
package com.gl.reonlinegame.statistics;

import com.gl.reonlinegame.utils.AESJniUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CryptoUtils {

    /**
     * Joins the package name, version, current millis and a random number, each after a #
     * separator. For example, "a.b", version 0 and random 7 give "#a.b#0#<millis>#7", which is
     * then AES-encrypted with the provided key. Any encryption failure returns null, and callers
     * treat that as a reason to skip sending.
     */
    public static String buildEncryptedSign(String pkgName, int version) {
        String time = String.valueOf(System.currentTimeMillis());
        int random = RandomUtils.nextInt(1000);
        String plain = "#" +
                pkgName +
                "#" +
                version +
                "#" +
                time +
                "#" +
                random;
        String encryptedSign = null;
        try {
            encryptedSign = AESJniUtils.encrypt(plain, AesKeyProvider.getKey());
        } catch (Exception ignored) {

        }
        return encryptedSign;
    }


    public static String getRsaPublicKey() {
        // 公钥按序号拆分保存，按键排序后拼接
        StringBuilder s = new StringBuilder();
        String json = "{\"0\":\"MIIBIjANBgkqhkiG9w0B\",\"1\":\"AQEFAAOCAQ8AMIIBCgKCAQ\",\"10\":\"ujYSl5JUIcdCvypGEl7\",\"11\":\"VBtN\",\"12\":\"4UcgCEE\",\"13\":\"FfYEpt4Tg2ma99XL8blF2S\",\"14\":\"s5/\",\"15\":\"fWlsdngyq3cjHEqJGVzDyJ/i\",\"16\":\"THAch0fQ1DWPhVZysEr\",\"17\":\"SXbl4sXpJ3TAGX\",\"18\":\"3sUKo3HpvDTeSpcy8p\",\"19\":\"5g0t2C/94MK8s/Z4UYI\",\"2\":\"EAt+oXMyFkM3/Cf\",\"20\":\"A+I/LP6QDy67U2i2G1DI86\",\"21\":\"4kIR1VyJ\",\"22\":\"SA\",\"23\":\"tGT6b1r9nm64POT3/7AQ\",\"24\":\"9F2R/LZ78mNHI/vay\",\"25\":\"s2\",\"26\":\"wJKo3OKQbmwb7fDz0\",\"27\":\"sOmQDdQwa\",\"28\":\"KnDYk0/vtGV30YGCA\",\"29\":\"31p5HU+kP6wIDAQAB\",\"3\":\"ck6X64N\",\"4\":\"wzrhJ\",\"5\":\"8F17bPL2Ye\",\"6\":\"WM\",\"7\":\"vqbP5Y+\",\"8\":\"ALopoBLNyheI\",\"9\":\"dmChgIWPv7Pi\"}";

        Gson gson = GsonHolder.getGson();
        final Type type = new TypeToken<TreeMap<Integer, String>>() {
        }.getType();
        // The TreeMap with Integer keys orders the fragments numerically, so "10" follows "9"
        // rather than "1"; the key is rebuilt on every call.
        TreeMap<Integer, String> map = gson.fromJson(json, type);
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            s.append(entry.getValue());
        }

        return s.toString();
    }


}
