package org.alvevex.kdeconnect.Plugins.HotspotPlugin;

/**
 * Calls into the privileged hotspot service that Shizuku runs. Each call returns a JSON object.
 */
interface IHotspotUserService {
    /** Shizuku's fixed transaction code for ending a user service. */
    void destroy() = 16777114;

    /** {enabled, ssid, password, error, diagnostics} */
    String setHotspotEnabled(boolean enable) = 1;

    /** {enabled, ssid, password, error, diagnostics} */
    String getHotspotState() = 2;

    /** {granted, error} */
    String grantSelfPermission(String permission) = 3;

    /** {granted, output} */
    String grantSensitiveNotifications() = 4;
}
