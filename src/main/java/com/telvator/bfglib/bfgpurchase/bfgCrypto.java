package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Password-based protection of the purchase health-check reply. The password derivation and the
 * decryption work on hidden key material (bfgConsts.CONST_BYTE_KEY) that is not part of this
 * source, so neither is carried out here: no password is derived and decryption always fails,
 * which sends the health check down its failure path (the purchase goes on with the device time).
 */
public class bfgCrypto
{
    private static final String TAG = "bfgCrypto";

    /**
     * The health-check password made from the three key parts. The key material is hidden, so
     * nothing is derived: the password is empty.
     */
    @NonNull
    public byte[] genHealthCheck(@Nullable byte[] keyA, @Nullable byte[] keyB, @Nullable byte[] keyC)
    {
        bfgLog.w(TAG, "Health-check key material is not available; no password derived.");
        return new byte[0];
    }

    /**
     * The decrypted data, or null on failure. Decryption needs the hidden key material, so this
     * always fails.
     */
    @Nullable
    public static byte[] decryptData(@Nullable byte[] data, @Nullable char[] password)
    {
        bfgLog.w(TAG, "Health-check key material is not available; the reply cannot be decrypted.");
        return null;
    }
}
