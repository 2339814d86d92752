/*
 * Robolectric tests for VIP state and the settings page. They cover when a stored vipstr counts as
 * valid and what the settings page shows for no VIP, a yearly VIP and a permanent VIP. They also
 * check where each settings entry leads, the WebViewActivity page, and the prompt that pages show
 * non-VIP users on every tenth visit. openSettings stores a vipstr in UserSession before building
 * SettingPage, so the page reads it when it is created.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.obreren.gold.utils.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Epoch seconds, the same unit as ex_time, taken once per test instance.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        Stubs.reset();
    }

    private View openSettings(String vipstr) {
        UserSession.getInstance().setVipstr(vipstr);
        return Robolectric.buildActivity(SettingPage.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void vipIsValidOnlyBeforeItsExpiry() {
        UserSession session = UserSession.getInstance();
        // Empty, "0", an ex_time a minute in the past, and text that is not JSON all count as no
        // VIP.
        String[] notVip = {"", "0", "{\"ex_time\":" + (now - 60) + ",\"bz\":\"\"}", "not json"};
        for (String vipstr : notVip) {
            session.setVipstr(vipstr);
            assertFalse(vipstr, session.isVipValid());
        }
        session.setVipstr("{\"ex_time\":" + (now + 3600) + ",\"bz\":\"\"}");
        assertTrue(session.isVipValid());
    }

    @Test
    public void settingsShowTheVipState() {
        assertNotNull(Stubs.findText(openSettings("0"), "去除所有广告"));
        // An expired ex_time without bz still shows the purchase entry.
        assertNotNull(Stubs.findText(openSettings("{\"ex_time\":" + (now - 60) + "}"), "去除所有广告"));

        // One 365-day year ahead in seconds. The expected date uses the same Chinese pattern, and
        // Date takes milliseconds, hence the factor of 1000.
        long year = now + 31536000;
        String date = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(year * 1000));
        View yearly = openSettings("{\"ex_time\":" + year + ",\"bz\":\"\"}");
        assertNotNull(Stubs.findText(yearly, "已开通一年去广告\n有效时间到：" + date));
        assertNull(Stubs.findText(yearly, "去除所有广告"));

        // The far expiry 9999999999 is expected to show the permanent message instead of a date.
        View permanent = openSettings("{\"ex_time\":9999999999,\"bz\":\"\"}");
        assertNotNull(Stubs.findText(permanent, "尊敬的会员，你已获得永久去广告"));
        assertNull(Stubs.findText(permanent, "去除所有广告"));
    }

    @Test
    public void settingsEntriesOpenTheirPages() {
        // The purchase entry is found below, so this page is in the non-VIP state.
        SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        View root = page.getWindow().getDecorView();

        Stubs.findText(root, "去除所有广告").performClick();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Stubs.findText(root, "分享给好友").performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Stubs.findText(root, "联系客服").performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.app-site.example/contact.html", web.getStringExtra("url"));

        // Entries pass a title as well as a url to the web page.
        Stubs.findText(root, "隐私政策").performClick();
        assertEquals("隐私政策", shadowOf(page).getNextStartedActivity().getStringExtra("title"));
        // 0xFFFFA432 is the theme orange as an ARGB int; the settings tab label is the highlighted
        // one.
        assertEquals(0xFFFFA432, Stubs.findText(root, "设置").getCurrentTextColor());
    }

    @Test
    public void webPageShowsItsTitleAndUrlAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "用户协议").putExtra("url", "https://www.app-site.example/agreement.html");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        View root = page.getWindow().getDecorView();
        assertNotNull(Stubs.findText(root, "用户协议"));
        assertEquals("https://www.app-site.example/agreement.html",
                shadowOf(Stubs.find(root, WebView.class)).getLastLoadedUrl());

        Stubs.find(root, ImageButton.class).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void everyTenthVisitPromptsNonVipUsers() {
        Context app = RuntimeEnvironment.getApplication();
        // The count lives in AppPrefs and is shared by the pages. With 8 stored, the next page
        // opened is the ninth visit; commit writes synchronously, so the value is in place before
        // that page reads it.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("global_visit_count", 8).commit();

        // Ninth visit: no prompt.
        Robolectric.buildActivity(SilverPage.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The tenth visit, on a different page, prompts, so the count is shared across pages.
        StorePage tenth = Robolectric.buildActivity(StorePage.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("购买去广告服务，可以去除所有广告显示。", shadowOf(prompt).getMessage().toString());
        // The positive button leads to RemoveAdsActivity.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.idleFor(0);
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(tenth).getNextStartedActivity().getComponent().getClassName());

        // 19 makes MainPage the twentieth visit; its negative button only closes the prompt.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("global_visit_count", 19).commit();
        Robolectric.buildActivity(MainPage.class).setup();
        AlertDialog twentieth = ShadowAlertDialog.getLatestAlertDialog();
        twentieth.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Stubs.idleFor(0);
        assertFalse(twentieth.isShowing());

        // Cleared so that the final null means the thirtieth visit showed nothing, not a leftover
        // dialog.
        ShadowAlertDialog.reset();
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("global_visit_count", 29).commit();
        // A permanent VIP suppresses the prompt even on a tenth visit.
        openSettings("{\"ex_time\":9999999999,\"bz\":\"\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
