package com.sollario;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import stubserver.StubServer;

/**
 * The README's start command: launches MainActivity under Robolectric and prints what it shows.
 * Not one of the tests (its name keeps it out of the default run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    /**
     * A JUnit test only so the Robolectric runner can start it by name.
     */
    @Test
    public void start() {
        // Answers the requests MainActivity makes on start. It is not reset because this runs
        // alone.
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Called after creation so the listed items match what is shown before any page command.
        activity.onPrepareOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // Only visible items are listed, separated by commas.
                items.append(items.length() == 0 ? "" : ", ").append(item.getTitle());
            }
        }
        System.out.println("MainActivity loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Menu items shown: " + items);
    }
}
