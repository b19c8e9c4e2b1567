package tech.velreto.tpdirect.model;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;

import tech.velreto.tpdirect.utils.DeviceUtil;

/**
 * 安全相關工具
 */
public class Securities {

    /**
     * Identifier of this app on this device: the Base64 SHA-256 of the package name and
     * ANDROID_ID, so neither is sent as it is. Null only when hashing fails, which
     * Validation.isIdentifierValid rejects.
     */
    public static String getIdentifier(Context context) {
        // Any failure, including the algorithm or charset lookup, gives null instead of an
        // exception.
        try {
            String seed = context.getPackageName() + DeviceUtil.getAndroidId(context);
            MessageDigest crypt = MessageDigest.getInstance("SHA-256");
            // NO_WRAP keeps the result on one line. A 32-byte digest always encodes to 44
            // characters.
            return Base64.encodeToString(crypt.digest(seed.getBytes("utf-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
