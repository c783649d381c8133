/*
 * Report of one ad demand. The constructor fixes source, format and placement. The with* setters
 * fill status, error and cost in place and return the same object, so calls chain. Any field not
 * set stays null.
 */
package ru.evrivia.sdk;

import java.math.BigDecimal;

/**
 * One demand as reported to an {@link ru.evrivia.sdk.events.EvriviaAdListener}: where it comes
 * from, its format and placement, and what happened to it.
 */
public class Demand {
    private DemandSource demandSource;
    private Format format;
    private String placementId;
    private DemandStatus status;
    private ErrorType error;
    private BigDecimal cost;

    public Demand(DemandSource demandSource, Format format, String placementId) {
        this.demandSource = demandSource;
        this.format = format;
        this.placementId = placementId;
    }

    /**
     * Mutates and returns this instance rather than a copy, so every holder of this Demand sees
     * the change.
     */
    public Demand withStatus(DemandStatus status) {
        this.status = status;
        return this;
    }

    public Demand withError(ErrorType error) {
        this.error = error;
        return this;
    }

    public Demand withCost(BigDecimal cost) {
        this.cost = cost;
        return this;
    }

    public DemandSource getDemandSource() {
        return demandSource;
    }

    public Format getFormat() {
        return format;
    }

    public String getPlacementId() {
        return placementId;
    }

    public DemandStatus getStatus() {
        return status;
    }

    public ErrorType getError() {
        return error;
    }

    public BigDecimal getCost() {
        return cost;
    }
}
