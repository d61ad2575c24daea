package pl.evtero.launcher;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private ActivityController<? extends android.app.Activity> controller;
    private LaunchActivity activity;
    private View screen;

    private void launch() throws ClassNotFoundException {
        controller = Start.launch();
        activity = (LaunchActivity) controller.get();
        screen = activity.findViewById(android.R.id.content);
    }

    private WebView web() {
        return Start.find(screen, WebView.class);
    }

    @Test
    public void freshInstallOpensTheHomePage() throws ClassNotFoundException {
        launch();
        assertEquals("https://app.example/", shadowOf(web()).getLastLoadedUrl());
        assertEquals("app.example", Start.find(screen, Button.class).getText().toString());
        assertFalse(activity.getSharedPreferences("navigation", 0).getBoolean("legacy_address", true));
    }
}
