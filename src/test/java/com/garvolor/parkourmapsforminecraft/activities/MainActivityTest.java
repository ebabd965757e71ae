/*
 * Checks the launcher against a real local HTTP server. Each test serves a chosen body at the feed
 * address, starts MainActivity under Robolectric, and waits until the load ends in either a filled
 * list or a status text. The tests cover title order and trimming, the no-connection message for
 * both a missing server and cut-off XML, and the start intent sent by the player button. tearDown
 * stops the server so the next test can bind the same port.
 */
package com.garvolor.parkourmapsforminecraft.activities;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.garvolor.parkourmapsforminecraft.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private MainActivity screen;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body as the feed at the address that R.string.rss_url names. */
    private void serve(String body) throws Exception {
        // Port 8080 and the path /rss.xml must match R.string.rss_url; creation fails if an
        // earlier server still holds the port.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/rss.xml", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // The declared length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Starts the launcher and waits until its feed load has reported back. */
    private void launch() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.newsList);
        // Polls up to 400 times at 25 ms each, about ten seconds, and stops once an adapter or a
        // non-empty status appears. Each pass idles the main looper so the task's posted result
        // can run.
        for (int i = 0; i < 400 && list.getAdapter() == null && status().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.newsStatus)).getText().toString();
    }

    @Test
    public void feedItemsAreListedInOrder() throws Exception {
        serve("<rss><channel><title>News</title>"
                + "<item><title>First</title></item><item><title> Second </title></item>"
                + "</channel></rss>");
        launch();
        ListView list = screen.findViewById(R.id.newsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First", list.getAdapter().getItem(0));
        assertEquals("Second", list.getAdapter().getItem(1));
        assertEquals("", status());
    }

    @Test
    public void unreachableOrMalformedFeedShowsNoConnection() throws Exception {
        // No server is started yet, so the fetch from localhost:8080 fails.
        launch();
        assertEquals(screen.getString(R.string.no_connection), status());

        // The second launch builds a fresh activity, so the status check sees only the result for
        // the malformed feed.
        serve("<rss><channel><item><title>Cut off");
        launch();
        assertEquals(screen.getString(R.string.no_connection), status());
        assertNull(((ListView) screen.findViewById(R.id.newsList)).getAdapter());
    }

    @Test
    public void playerButtonOpensThePlayerScreen() throws Exception {
        launch();
        // Robolectric records the started intent instead of opening the screen.
        screen.findViewById(R.id.openPlayer).performClick();
        assertEquals(MediaPlayerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
