package ru.evrivia.sdk;

/**
 * Ad format; its id is sent to the server as "ft".
 */
public enum Format {
    INTERSTITIAL(1),
    NATIVE(2);

    int id;

    private Format(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
