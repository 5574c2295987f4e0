/*
 * Accepts an update offer only if the package matches, the version name is three dotted numbers,
 * the hash is 64 hex characters, the size is between 1 KiB and 50 MiB, and the APK URL is exactly
 * the one built from the version name. newer compares version codes.
 */
package com.galsania.clientes;

import java.net.URI;

public final class UpdatePolicy {
    public static final String MANIFEST = "https://tienda.example/app/version.json";
    public static final String PACKAGE = "com.galsania.clientes";

    public static boolean valid(String packageName, int versionCode, String versionName,
                                String apkUrl, String sha256, long size) {
        // "1.4.2" passes but "1.4" and "1.4.2-beta" fail, and size must fall between 1024 and
        // 52,428,800 bytes.
        if (!PACKAGE.equals(packageName) || versionCode < 1 || versionName == null
                || !versionName.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
                || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")
                || size < 1024 || size > 50L * 1024 * 1024) return false;
        try {
            URI u = new URI(apkUrl);
            return "https".equals(u.getScheme())
                    && "tienda.example".equals(u.getHost())
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && u.getRawUserInfo() == null
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null
                    && ("/app/tienda-clientes-" + versionName + ".apk").equals(u.getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The comparison is strict, so an offer with the same code is not newer.
     */
    public static boolean newer(int installed, int offered) {
        return offered > installed;
    }
}
