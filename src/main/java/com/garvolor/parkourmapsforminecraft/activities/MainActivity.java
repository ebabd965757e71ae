/*
 * Shows the launcher screen, which has a button that opens MediaPlayerActivity and a list for the
 * titles of the feed at R.string.rss_url. onCreate starts an RssAsyncTask with this activity as
 * its listener. The result comes back through one of two callbacks: onLoadFinished fills the list,
 * and onNoInternetConnection writes a status text instead, leaving the list without an adapter.
 */
package com.garvolor.parkourmapsforminecraft.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolor.parkourmapsforminecraft.R;
import com.garvolor.parkourmapsforminecraft.interfaces.IAsyncTask;
import com.garvolor.parkourmapsforminecraft.models.rss.RSSEntry;
import com.garvolor.parkourmapsforminecraft.utils.RssAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the titles of the news feed and opens the music player.
 */
public class MainActivity extends Activity implements IAsyncTask {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.openPlayer).setOnClickListener(
                v -> startActivity(new Intent(this, MediaPlayerActivity.class)));
        new RssAsyncTask(getString(R.string.rss_url), this, this).execute();
    }

    @Override
    public void onNoInternetConnection() {
        ((TextView) findViewById(R.id.newsStatus)).setText(R.string.no_connection);
    }

    @Override
    public void onLoadFinished(List<RSSEntry> entries) {
        // Titles keep the order of the entries, so list position i shows entry i.
        List<String> titles = new ArrayList<>();
        for (RSSEntry entry : entries) {
            titles.add(entry.getTitle());
        }
        ((ListView) findViewById(R.id.newsList)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
