/*
 * Robolectric tests for MainDetail, the quote detail screen started with dir, dirname, price,
 * change, maxPrice, minPrice and dataType extras. open() builds that intent with fixed prices and
 * the given change and type. One test checks the header, the chart WebView URL and the history
 * grid filled from a stubbed kline answer; the other checks how the change text and its colour
 * depend on dataType.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obreren.gold.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainDetailTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = Stubs.reset();
    }

    /**
     * dirname is "名称-" plus dir so the header can be matched per instrument; price, high and low
     * are fixed.
     */
    private MainDetail open(String dir, String change, String dataType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainDetail.class)
                .putExtra("dir", dir).putExtra("dirname", "名称-" + dir)
                .putExtra("price", "785.20").putExtra("change", change)
                .putExtra("maxPrice", "788.00").putExtra("minPrice", "776.10")
                .putExtra("dataType", dataType);
        return Robolectric.buildActivity(MainDetail.class, intent).setup().get();
    }

    @Test
    public void showsHeaderChartAndHistoryNewestFirst() {
        // 120 daily candles whose id is in epoch seconds, one day (86400 s) apart; open, close and
        // low equal i and high is i+1, so a row's close tells which day it is.
        StringBuilder days = new StringBuilder("[");
        for (int i = 0; i < 120; i++) {
            days.append(i == 0 ? "" : ",").append(String.format(
                    "{\"id\":%d,\"open\":%d,\"close\":%d,\"high\":%d,\"low\":%d}", 1764547200L + i * 86400L, i, i, i + 1, i));
        }
        server.answer("quotes.example/kline/", days.append("]").toString());

        MainDetail detail = open("au9999", "0.85", "gn_gj");
        View root = detail.getWindow().getDecorView();
        assertNotNull(Stubs.findText(root, "名称-au9999"));
        assertNotNull(Stubs.findText(root, "785.20"));
        assertNotNull(Stubs.findText(root, "最高:788.00"));
        assertNotNull(Stubs.findText(root, "最低:776.10"));
        // The chart page is on the same host as the kline data and is built from dir and t=d.
        assertEquals("http://quotes.example/kline/chat.php?s=au9999&t=d",
                shadowOf(Stubs.find(root, WebView.class)).getLastLoadedUrl());

        GridLayout grid = Stubs.find(root, GridLayout.class);
        // The first six children are header cells, so more than six means at least one data row
        // has been added.
        Stubs.waitFor(() -> grid.getChildCount() > 6);
        assertTrue(server.requests.contains("quotes.example/kline/?s=au9999&t=d"));
        // Six header cells plus 100 rows of five cells: only the newest 100 of the 120 days are
        // shown.
        assertEquals(6 + 100 * 5, grid.getChildCount());
        // Newest first: row 0 starts with day 119's close formatted as a double, "119.0"; row 99
        // holds day 119 - 99 = 20, "20.0".
        assertEquals("119.0", ((TextView) grid.getChildAt(6)).getText().toString());
        assertEquals("20.0", ((TextView) grid.getChildAt(6 + 99 * 5)).getText().toString());

        Stubs.find(root, ImageButton.class).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void formatsTheChangeByDataType() {
        // For gn_gj a sign and a percent are added, positive and zero are red and negative is
        // #45952D, and an already formatted value is kept as it is. For hk and yh the value gets
        // the 开 or 卖 prefix in black.
        String[][] cases = {
                // change, dataType, shown, colour
                {"0.85", "gn_gj", "+0.85%", "#FF0000"},
                {"-0.42", "gn_gj", "-0.42%", "#45952D"},
                {"0.00", "gn_gj", "0.00%", "#FF0000"},
                {"+1.2%", "gn_gj", "+1.2%", "#FF0000"},
                {"31100", "hk", "开:31100", "#000000"},
                {"787.85", "yh", "卖:787.85", "#000000"},
        };
        for (String[] c : cases) {
            TextView change = Stubs.findText(open("xau", c[0], c[1]).getWindow().getDecorView(), c[2]);
            assertNotNull(c[2], change);
            assertEquals(c[2], Color.parseColor(c[3]), change.getCurrentTextColor());
        }
    }
}
