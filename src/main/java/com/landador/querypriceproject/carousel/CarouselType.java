/*
 * Lists the carousel content kinds, and Gson maps each one to the same lowercase string that is
 * held in value.
 */
package com.landador.querypriceproject.carousel;

import com.google.gson.annotations.SerializedName;

public enum CarouselType {
    @SerializedName("image_list") IMAGE_LIST("image_list"),
    @SerializedName("video_list") VIDEO_LIST("video_list"),
    @SerializedName("online_url") ONLINE_URL("online_url");

    private final String value;

    CarouselType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches value exactly and is case-sensitive; null or any unknown string yields IMAGE_LIST.
     */
    public static CarouselType fromValue(String value) {
        if (value != null) {
            for (CarouselType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
        }
        return IMAGE_LIST;
    }
}
