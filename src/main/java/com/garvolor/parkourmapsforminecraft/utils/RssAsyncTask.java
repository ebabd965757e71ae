package com.garvolor.parkourmapsforminecraft.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.garvolor.parkourmapsforminecraft.interfaces.IAsyncTask;
import com.garvolor.parkourmapsforminecraft.models.rss.RSSEntry;

import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class RssAsyncTask extends AsyncTask<Void, Void, List<RSSEntry>> {
    private Exception exception = null;
    private RSSParser parser;
    private IAsyncTask asyncTask;
    private URL url;
    private String urlStr;
    private Context context;

    public RssAsyncTask() {}
    public RssAsyncTask(String urlStr, IAsyncTask asyncTask, Context context) {
        this.urlStr = urlStr; this.asyncTask = asyncTask; this.context = context;
    }

    @Override
    protected List<RSSEntry> doInBackground(Void... params) {
        // Stays null if any step throws. In that case the listener gets onNoInternetConnection
        // instead of this value.
        List<RSSEntry> parsedResult = null;
        try {
            parser = new RSSParser();
            url = new URL(urlStr);
            parsedResult = parser.parse(new InputSource(url.openStream()));
        } catch (Exception e) { exception = e; }
        return parsedResult;
    }

    @Override
    protected void onPostExecute(List<RSSEntry> rssEntries) {
        // Any failure while loading or parsing is reported as a connection problem
        if (exception == null){
            asyncTask.onLoadFinished(rssEntries);
        } else {
            asyncTask.onNoInternetConnection();
        }
    }
}
