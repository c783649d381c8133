/*
 * Each network kind carries a numeric code and an estimated kbps. NetworkUtils.getNetworkType
 * chooses the constant, estimateDownloadMillis divides by its kbps, and getType reduces it to
 * Wi-Fi or cellular.
 */
package ru.evrivia.sdk.util;

/**
 * Network types, each with a code and an estimated speed in kbps.
 */
public enum NetworkSubtype {
    NETWORK_TYPE_1xRTT(10, 75),
    NETWORK_TYPE_CDMA(20, 30),
    NETWORK_TYPE_EDGE(30, 250),
    NETWORK_TYPE_EVDO_0(40, 1200),
    NETWORK_TYPE_EVDO_A(50, 1600),
    NETWORK_TYPE_GPRS(60, 100),
    NETWORK_TYPE_HSDPA(70, 5120),
    NETWORK_TYPE_HSPA(80, 3072),
    NETWORK_TYPE_HSUPA(90, 10240),
    NETWORK_TYPE_UMTS(100, 2048),
    NETWORK_TYPE_EHRPD(110, 1024),
    NETWORK_TYPE_EVDO_B(120, 3072),
    NETWORK_TYPE_HSPAP(130, 15360),
    NETWORK_TYPE_IDEN(140, 25),
    NETWORK_TYPE_LTE(150, 6144),
    NETWORK_TYPE_WIFI(160, 10240),
    NETWORK_TYPE_UNKNOWN(170, 10),
    /**
     * Its kbps is 1 rather than 0, so the division in estimateDownloadMillis never divides by zero
     * when offline.
     */
    NETWORK_TYPE_NONE(180, 1); // no Internet

    int code;
    int kbps;

    private NetworkSubtype(int code, int kbps) {
        this.code = code;
        this.kbps = kbps;
    }

    public int getCode() {
        return code;
    }

    public int getKbps() {
        return kbps;
    }

    /**
     * Only NETWORK_TYPE_WIFI maps to TYPE_WIFI. UNKNOWN and NONE count as cellular too.
     */
    public NetworkType getType() {
        return this == NETWORK_TYPE_WIFI ? NetworkType.TYPE_WIFI : NetworkType.TYPE_CELL;
    }
}
