/*
 * Robolectric tests of app start. The splash screen must fetch pay info twice, store a non-VIP
 * session and hand over to MainPage, and InfoPage must show its title.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.robolectric.RuntimeEnvironment;

import com.obreren.gold.stub.StubServer;
import com.obreren.gold.utils.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashLoadsVipInfoAndOpensMainPage() throws Exception {
        StubServer server = Stubs.reset();
        assertEquals(GoldApplication.class, GoldApplication.getInstance().getClass());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until two pay_info requests have reached the server and the session holds "0", the
        // no-membership value.
        Stubs.waitFor(() -> server.requests.stream().filter(r -> r.contains("op=pay_info")).count() == 2
                && "0".equals(UserSession.getInstance().getVipstr()));
        Stubs.settle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        // The splash activity must be declared with noHistory, so pressing back from MainPage does
        // not return to it.
        assertTrue((splash.getPackageManager().getActivityInfo(splash.getComponentName(), 0).flags
                & ActivityInfo.FLAG_NO_HISTORY) != 0);
        // The VIP string must also be persisted, under vip_str in the user_session preferences.
        assertEquals("0", RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_session", Context.MODE_PRIVATE).getString("vip_str", null));
    }

    @Test
    public void infoPageShowsItsTitle() {
        InfoPage page = Robolectric.buildActivity(InfoPage.class).setup().get();
        assertTrue(Stubs.texts(page.getWindow().getDecorView()).contains("应用信息"));
    }
}
