package ru.evrivia.sdk;

import java.math.BigDecimal;

/**
 * API interface of a supported SDK ad unit.
 *
 * Implementation class is responsible to run adapter wrapping logic.
 *
 */
public interface VideoAdAdapter {

    /**
     * Destroy the adapter. Call adapters finalizing logic
     */
    void destroyAdapter();

    /**
     * @return cost of the ad from adapter point of view
     */
    BigDecimal getCost();

    /**
     * This interface is supposed normally to be used internal, no need do define demand source on SDK public API.
     *
     * @return Adapters appropriate demand source
     */
    DemandSource getDemandSource();

    /**
     * Determines whether adapter class has assigned data on it and ready to be shown.
     *
     * @return true if there is some ad data and it is ready to be shown, false otherwise
     */
    boolean isAdReady();

    /**
     * Loads data if adapter supports internal cache
     *
     * @return true if url request for an ad performed successfully, false if the request cannot be processed
     */
    boolean loadAd();

    /**
     * Show ad action would render the ad in special activity
     *
     * @return true if ad is in progress showing, false if it is not ready to be shown for any reason
     */
    boolean showAd();
}
