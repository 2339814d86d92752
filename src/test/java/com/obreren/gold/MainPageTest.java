/*
 * Robolectric tests for MainPage, the standalone gold price screen. They cover its four tables and
 * colours, the refresh button, the update check against up.json, how each kind of load error is
 * toasted, the detail intents of its rows, sharing and the bottom navigation. loaded() waits both
 * for the tables and for this page's own update-check request, because recorded requests
 * accumulate across pages opened in one test. Each test starts from a fresh StubServer, and some
 * override answers before opening.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obreren.gold.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = Stubs.reset();
    }

    private MainPage open() {
        // setup() drives the activity through create, start, resume and visible, so its requests
        // start at once.
        return Robolectric.buildActivity(MainPage.class).setup().get();
    }

    /** The page with its tables, once the answer to its update check has come back too. */
    private MainPage loaded() {
        // Counted before opening, so the wait below needs a new up.json request from this page and
        // not one left by an earlier page.
        long checks = server.requests.stream().filter(r -> r.contains("/Cache/up.json")).count();
        MainPage page = open();
        View root = page.getWindow().getDecorView();
        Stubs.waitFor(() -> Stubs.findText(root, "黄金9999") != null
                && server.requests.stream().filter(r -> r.contains("/Cache/up.json")).count() > checks);
        Stubs.settle();
        return page;
    }

    @Test
    public void showsTheFourTablesRisingRedFallingGreen() {
        View root = loaded().getWindow().getDecorView();

        for (String row : new String[]{"伦敦金", "香港公斤条", "工行积存金", "787.85"}) {
            assertTrue(row, Stubs.findText(root, row) != null);
        }
        // On this page a rising change is red and a falling one is #45952D.
        assertEquals(Color.RED, Stubs.findText(root, "+0.85%").getCurrentTextColor());
        assertEquals(Color.parseColor("#45952D"), Stubs.findText(root, "-0.42%").getCurrentTextColor());
        // The default stub update answer is expected to show no update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshReloadsAndSaysSo() {
        MainPage page = loaded();
        View root = page.getWindow().getDecorView();

        Stubs.find(root, ImageButton.class).performClick();
        // The tip reads 刷新成功 and is visible straight after the click, before the reload request is
        // seen.
        TextView tips = Stubs.findText(root, "刷新成功");
        assertEquals(View.VISIBLE, tips.getVisibility());
        // The refresh asks for the home data with cache=2 in the query.
        Stubs.waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("/index.php?m=app&mi=2&cache=2")));
        Stubs.waitFor(() -> Stubs.texts(root).contains("黄金9999"));
        // 400 ms of simulated time lets the tip hide. One copy of the row afterwards means the
        // reload replaced the table.
        Stubs.idleFor(400);
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(1, Stubs.texts(root).stream().filter("黄金9999"::equals).count());
    }

    @Test
    public void updateDialogOnlyForANewVersionWithAnHttpsDownload() {
        // Three answers that must not prompt: a newer version with an empty download, an https
        // download whose version 1.0 is expected not to count as newer, and a newer version with a
        // plain http download.
        server.answer("api.goldprice.example/Cache/up.json", "{\"up\":\"2.0\",\"down\":\"\"}");
        loaded();
        server.answer("api.goldprice.example/Cache/up.json", "{\"up\":\"1.0\",\"down\":\"https://dl.example/app.apk\"}");
        loaded();
        server.answer("api.goldprice.example/Cache/up.json", "{\"up\":\"2.0\",\"down\":\"http://dl.example/app.apk\"}");
        loaded();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only a newer version with an https link shows the dialog; its positive button opens that
        // link with ACTION_VIEW.
        server.answer("api.goldprice.example/Cache/up.json", "{\"up\":\"2.0\",\"down\":\"https://dl.example/app.apk\"}");
        MainPage page = open();
        Stubs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有更新", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started activity is read.
        Stubs.idleFor(0);
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://dl.example/app.apk", download.getDataString());
    }

    @Test
    public void errorsAreToldApart() {
        String home = "api.goldprice.example/Cache/home.json";
        // Each case is a home.json body and the toast it should cause. Status 0 shows the server's
        // own msg, a data string that does not decrypt shows a decryption failure, a JSON array
        // shows a format error, and a null answer shows a network failure.
        String[][] cases = {
                {"{\"status\":\"0\",\"msg\":\"服务器维护中\",\"data\":\"\"}", "服务器维护中"},
                {"{\"status\":\"1\",\"msg\":\"\",\"data\":\"bm90IGVuY3J5cHRlZA==\"}", "数据解密失败"},
                {"[1,2]", "数据格式错误"},
                {null, "网络连接失败"},
        };
        for (String[] c : cases) {
            server.answer(home, c[0]);
            open();
            // Each iteration opens a new page and waits only on the latest toast, so the cases
            // must produce distinct texts.
            Stubs.waitFor(() -> c[1].equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void rowsOpenTheirDetail() {
        MainPage page = loaded();
        View root = page.getWindow().getDecorView();

        // A domestic row passes its dir, its raw change and dataType gn_gj to MainDetail.
        Stubs.findText(root, "黄金T+D").performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(MainDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("autd", detail.getStringExtra("dir"));
        assertEquals("-0.42", detail.getStringExtra("change"));
        assertEquals("gn_gj", detail.getStringExtra("dataType"));

        // 香港 and 银行 rows open the detail once the interstitial step is over; none loads here.
        Stubs.findText(root, "香港黄金").performClick();
        detail = shadowOf(page).getNextStartedActivity();
        assertEquals("hkgold", detail.getStringExtra("dir"));
        assertEquals("31100", detail.getStringExtra("change"));
        assertEquals("hk", detail.getStringExtra("dataType"));

        Stubs.findText(root, "建行易存金").performClick();
        detail = shadowOf(page).getNextStartedActivity();
        assertEquals("787.60", detail.getStringExtra("change"));
        assertEquals("yh", detail.getStringExtra("dataType"));
    }

    @Test
    public void shareOffersTheAppText() {
        MainPage page = open();
        View root = page.getWindow().getDecorView();
        // The share button is the third child of the parent of the title text.
        ImageButton share = (ImageButton) ((android.view.ViewGroup) Stubs.findText(root, "金价网").getParent()).getChildAt(2);

        share.performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the inner intent under EXTRA_INTENT, and its text begins with the
        // same app name shown in the title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("金价网"));
    }

    @Test
    public void bottomNavHighlightsGoldAndOpensTheOtherTabs() {
        Class<?>[] targets = {StorePage.class, SilverPage.class, SettingPage.class};
        String[] tabs = {"金店", "银价", "设置"};
        for (int i = 0; i < tabs.length; i++) {
            // A new page per tab, because each tab click finishes the page it was made on.
            MainPage page = open();
            View root = page.getWindow().getDecorView();
            // The gold tab label uses the theme orange and the others grey.
            assertEquals(Color.parseColor("#FFA432"), Stubs.findText(root, "金价").getCurrentTextColor());
            assertEquals(Color.parseColor("#666666"), Stubs.findText(root, tabs[i]).getCurrentTextColor());

            ((View) Stubs.findText(root, tabs[i]).getParent()).performClick();
            // Clicking the tab's container, not the label, starts the target page and finishes
            // this one.
            assertEquals(targets[i].getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            assertTrue(page.isFinishing());
        }
    }
}
