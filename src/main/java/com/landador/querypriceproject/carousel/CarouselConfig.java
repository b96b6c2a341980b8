/*
 * Mutable settings bean for the carousel that CarouselConfigStore serializes to and from JSON; the
 * defaults describe a disabled image-list carousel with an 8000 ms interval and a 15000 ms idle
 * delay.
 */
package com.landador.querypriceproject.carousel;

import java.util.ArrayList;
import java.util.List;

public class CarouselConfig {
    public static final int DEFAULT_INTERVAL_MS = 8000;
    public static final int DEFAULT_IDLE_DELAY_MS = 15000;

    private boolean enabled = false;
    private CarouselType type = CarouselType.IMAGE_LIST;
    private List<String> items = new ArrayList<>();
    private String onlineUrl = "";
    private String bgMusic = "";
    private int intervalMs = DEFAULT_INTERVAL_MS;
    private int idleDelayMs = DEFAULT_IDLE_DELAY_MS;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CarouselType getType() {
        return type;
    }

    public void setType(CarouselType type) {
        this.type = type;
    }

    /**
     * Returns the live list, not a copy, so edits by the caller change this config.
     */
    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        // Null becomes an empty list and any other list is copied, so later changes to the
        // caller's list do not reach here.
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public String getOnlineUrl() {
        return onlineUrl;
    }

    public void setOnlineUrl(String onlineUrl) {
        this.onlineUrl = onlineUrl == null ? "" : onlineUrl;
    }

    public String getBgMusic() {
        return bgMusic;
    }

    public void setBgMusic(String bgMusic) {
        this.bgMusic = bgMusic == null ? "" : bgMusic;
    }

    public int getIntervalMs() {
        return intervalMs;
    }

    public void setIntervalMs(int intervalMs) {
        // No range check here; CarouselConfigStore.normalize replaces zero or negative values with
        // the defaults.
        this.intervalMs = intervalMs;
    }

    public int getIdleDelayMs() {
        return idleDelayMs;
    }

    public void setIdleDelayMs(int idleDelayMs) {
        this.idleDelayMs = idleDelayMs;
    }
}
