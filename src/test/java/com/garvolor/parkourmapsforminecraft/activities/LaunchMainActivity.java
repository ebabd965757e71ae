/*
 * Builds the launcher under Robolectric, waits a fixed three seconds for the feed task, and then
 * runs the queued main-looper work so its result reaches the screen. It then walks the view tree,
 * printing each TextView's text in brackets and each filled list's items as bullets. Nothing is
 * asserted.
 */
package com.garvolor.parkourmapsforminecraft.activities;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Starts the launcher screen under Robolectric, the
 * app's host here, lets the feed load, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

    @Test
    public void launch() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fixed wait rather than a poll: a feed slower than three seconds prints an empty status
        // and no list items.
        Thread.sleep(3000);
        // Results posted to the main thread run only when the paused looper is idled.
        shadowOf(getMainLooper()).idle();
        print(screen.getWindow().getDecorView());
    }

    private void print(View view) {
        if (view instanceof TextView) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                System.out.println("  * " + ((ListView) view).getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
