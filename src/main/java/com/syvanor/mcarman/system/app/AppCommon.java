package com.syvanor.mcarman.system.app;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Stand-in for the app's hidden-settings decryption: it decodes nothing. The endpoint strings
 * (R.string.base_d/base_p/base_s) stay hidden and empty, so ApiClient.initCredentials logs the
 * failure and keeps the host, port and path that the start or the tests set from a setting.
 */
public class AppCommon {

    public static class SecretKeys {
    }

    public static class CipherTextIvMac {
        public CipherTextIvMac(String base64IvAndCiphertext) {
        }
    }

    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        return new SecretKeys();
    }

    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        throw new GeneralSecurityException("stand-in: nothing is decoded");
    }
}
