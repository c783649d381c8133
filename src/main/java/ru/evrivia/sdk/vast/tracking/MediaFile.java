/*
 * Mutable holder for one media file entry: the media URL in value, plus its delivery method, MIME
 * type, bitrate, dimensions, scaling flags and API framework. Every field is a nullable wrapper or
 * object that stays null until its setter is called, so callers must check for null before
 * unboxing. getSubtype is the only derived value: it takes the MIME type and returns the part
 * after its first slash. toString prints all ten fields for logging.
 */
package ru.evrivia.sdk.vast.tracking;

import java.math.BigInteger;

public class MediaFile {

    private String value;

    private String id;

    private String delivery;

    private String type;

    private Integer bitrate;

    /**
     * Width and height use BigInteger, so they have no size limit and must be compared with
     * compareTo rather than ==.
     */
    private BigInteger width;

    private BigInteger height;

    private Boolean scalable;

    private Boolean maintainAspectRatio;

    private String apiFramework;

    public String getValue() {
        return value;
    }

    public void setScalable(Boolean scalable) {
        this.scalable = scalable;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWidth(BigInteger width) {
        this.width = width;
    }

    public String getId() {
        return id;
    }

    public void setMaintainAspectRatio(Boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHeight(BigInteger height) {
        this.height = height;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public BigInteger getWidth() {
        return width;
    }

    public BigInteger getHeight() {
        return height;
    }

    public Boolean getScalable() {
        return scalable;
    }

    public Boolean getMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public String getSubtype(){
        // For "video/mp4" this returns "mp4". With no slash, indexOf gives -1, the start becomes 0
        // and the whole type comes back. A null type throws a NullPointerException.
        return type.substring(type.indexOf("/") + 1);
    }

    @Override
    public String toString() {
        return "MediaFile [value=" + value + ", id=" + id + ", delivery=" + delivery + ", type=" + type + ", bitrate="
                + bitrate + ", width=" + width + ", height=" + height + ", scalable=" + scalable
                + ", maintainAspectRatio=" + maintainAspectRatio + ", apiFramework=" + apiFramework + "]";
    }
}
