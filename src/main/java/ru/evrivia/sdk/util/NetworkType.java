/*
 * Two connection kinds, Wi-Fi with code 1 and cellular with code 2.
 */
package ru.evrivia.sdk.util;

public enum NetworkType {
    TYPE_WIFI(1),
    TYPE_CELL(2),
    ;

    int code;

    private NetworkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
