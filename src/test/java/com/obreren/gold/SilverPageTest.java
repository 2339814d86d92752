/*
 * Robolectric test for SilverPage. It checks the chart WebView URL for rmbsilver and a history
 * grid that keeps only the ten newest of the twelve stubbed days, newest first. It also checks
 * that a refresh requests the data again and rebuilds the grid to the same size.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obreren.gold.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SilverPageTest {

    @Test
    public void showsChartAndTheTenNewestDays() {
        StubServer server = Stubs.reset();
        SilverPage page = Robolectric.buildActivity(SilverPage.class).setup().get();
        View root = page.getWindow().getDecorView();
        assertEquals("http://api.pricefeed.example/kline/chat.php?s=rmbsilver&t=d",
                shadowOf(Stubs.find(root, WebView.class)).getLastLoadedUrl());

        GridLayout grid = Stubs.find(root, GridLayout.class);
        Stubs.waitFor(() -> grid.getChildCount() > 6);
        // The data holds 12 days from 2025-12-01; the newest comes first.
        assertEquals(6 + 10 * 5, grid.getChildCount());
        // Row 0 takes children 6 to 10, so child 10 is its last cell, the date. Day index 11 is
        // the newest of the twelve, formatted MM-dd in the default locale.
        String newest = new SimpleDateFormat("MM-dd", Locale.getDefault())
                .format(new Date((1764547200L + 11 * 86400L) * 1000));
        assertEquals(newest, ((TextView) grid.getChildAt(10)).getText().toString());

        Stubs.find(root, ImageButton.class).performClick();
        // The tip is shown by the click itself, before the reload is seen.
        assertEquals(View.VISIBLE, Stubs.findText(root, "刷新成功").getVisibility());
        // After the refresh there is a second rmbsilver request and again 56 children (6 + 10 ×
        // 5), so the old rows were replaced, not added to.
        Stubs.waitFor(() -> server.requests.stream().filter(r -> r.contains("s=rmbsilver")).count() == 2
                && grid.getChildCount() == 56);
    }
}
