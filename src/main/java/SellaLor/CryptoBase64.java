package SellaLor;

import java.util.Base64;

/**
 * Base64 text as SellaLor_2 and the C server exchange it. decode also takes text wrapped in lines.
 */
public class CryptoBase64 {
    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
