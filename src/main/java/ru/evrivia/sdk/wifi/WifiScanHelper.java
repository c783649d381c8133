/*
 * Declares a package-private class in the wifi package with no fields or methods.
 */
package ru.evrivia.sdk.wifi;

class WifiScanHelper {
}
