/*
 * Callback pair that reports either no internet connection or a finished list of RSS entries.
 */
package com.garvolor.parkourmapsforminecraft.interfaces;

import com.garvolor.parkourmapsforminecraft.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onNoInternetConnection();
    void onLoadFinished(List<RSSEntry> entries);
}
