package com.garvolor.parkourmapsforminecraft.models.rss;

/**
 * One item of an RSS feed.
 */
public class RSSEntry {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
