// Stand-in for the outside Base64 utility: standard, padded Base64 (java.util.Base64).
package com.hp.mw.common.util;

import java.util.Base64;

public class BASE64
{
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
