package ru.evrivia.sdk.wifi;

/**
 * Has no members, so it holds no state and offers no methods.
 */
class WifiScanHelper {
}
