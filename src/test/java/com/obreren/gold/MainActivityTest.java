/*
 * Robolectric tests for the tabbed MainActivity. Each test gets a fresh StubServer from
 * Stubs.reset and may override an answer. It then launches the activity and waits with
 * Stubs.waitFor until the UI or the server's recorded requests reach the expected state. The tests
 * cover the privacy dialog gate, switching the four fragment tabs, the refresh button, share and
 * double-back exit, and how load errors show as tips and toasts. Most tests go through open(),
 * which records privacy agreement first so the dialog does not block the page.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreren.gold.fragments.MainFragment;
import com.obreren.gold.fragments.SettingFragment;
import com.obreren.gold.fragments.SilverFragment;
import com.obreren.gold.fragments.StoreFragment;
import com.obreren.gold.stub.StubServer;
import com.obreren.gold.utils.UserSession;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Colour of the selected tab's label; the unselected labels are expected in #666666.
     */
    private static final int THEME = Color.parseColor("#FFA432");
    private StubServer server;

    @Before
    public void setUp() {
        // A new stub server per test, so recorded requests and overridden answers do not carry
        // over between tests.
        server = Stubs.reset();
    }

    private MainActivity open() {
        // Set before launch so the privacy dialog is skipped; privacyDialogUntilAgreed launches
        // without this to see the dialog.
        GoldApplication.getInstance().setPrivacyAgreed(true);
        return Stubs.launch(MainActivity.class);
    }

    private long requestsFor(String path) {
        // Counts recorded request strings that contain path as a substring, so a host plus file
        // name matches every request for that file.
        return server.requests.stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void privacyDialogUntilAgreed() {
        // No agreement has been stored yet, so this first launch is expected to show the dialog.
        MainActivity refused = Stubs.launch(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_disagree).performClick();
        // Disagreeing finishes the activity and leaves the stored flag false.
        assertTrue(refused.isFinishing());
        assertFalse(GoldApplication.getInstance().isPrivacyAgreed());

        Stubs.launch(MainActivity.class);
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(((TextView) dialog.findViewById(R.id.privacy_policy_text)).getText());
        // Agreeing closes the dialog, stores the flag and is expected to log a line starting with
        // init under the UMConfigure tag.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(GoldApplication.getInstance().isPrivacyAgreed());
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").stream().anyMatch(log -> log.msg.startsWith("init")));

        // Clears the remembered dialog, so a null from getLatestDialog proves the third launch
        // showed none rather than returning the earlier one.
        ShadowDialog.reset();
        Stubs.launch(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tabsSwitchFragmentsWithTheirTables() {
        // A VIP answer with ex_time 9999999999. Waiting for isVipValid first means the setting
        // tab's member row checked later comes from this answer.
        server.answer("api.vipservice.example/", "{\"ex_time\":9999999999,\"bz\":\"\"}");
        MainActivity activity = open();
        View root = activity.getWindow().getDecorView();
        Stubs.waitFor(UserSession.getInstance()::isVipValid);
        Stubs.waitFor(() -> Stubs.findText(root, "香港公斤条") != null);
        assertTrue(Stubs.texts(root).containsAll(List.of(" | 国内金价", "+6.62", "-0.42%", "工行积存金", "787.85")));
        // The main tab colours a rise Color.RED and a fall Color.GREEN, unlike MainPage, which
        // uses #45952D for falls.
        assertEquals(Color.RED, Stubs.findText(root, "+0.85%").getCurrentTextColor());
        assertEquals(Color.GREEN, Stubs.findText(root, "-3.30").getCurrentTextColor());

        // Parallel arrays indexed by tab; the main tab comes last so switching back to the
        // starting fragment is checked too.
        String[] tabs = {"btn_store", "btn_silver", "btn_setting", "btn_main"};
        int[] tabIds = {R.id.btn_store, R.id.btn_silver, R.id.btn_setting, R.id.btn_main};
        int[] icons = {R.id.img_store, R.id.img_silver, R.id.img_setting, R.id.img_main};
        int[] onIcons = {R.drawable.store_on, R.drawable.silver_on, R.drawable.setting_on, R.drawable.main_on};
        int[] labels = {R.id.tv_store, R.id.tv_silver, R.id.tv_setting, R.id.tv_main};
        Class<?>[] fragments = {StoreFragment.class, SilverFragment.class, SettingFragment.class, MainFragment.class};
        String[] titles = {"金店", "银币", "设置", "金价网"};
        String[] rows = {"六福珠宝", "熊猫银币", "尊敬的会员，你已获得永久去广告", "黄金T+D"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabIds[i]).performClick();
            // Runs pending main-looper work so the fragment transaction started by the click is
            // committed before the container is read.
            Stubs.idleFor(0);
            assertEquals(tabs[i], fragments[i], activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container).getClass());
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.title)).getText().toString());
            assertEquals(onIcons[i], shadowOf(((ImageView) activity.findViewById(icons[i])).getDrawable())
                    .getCreatedFromResId());
            // Only the clicked tab's label takes THEME; every other label must have gone back to
            // grey.
            for (int label : labels) {
                assertEquals(label == labels[i] ? THEME : Color.parseColor("#666666"),
                        ((TextView) activity.findViewById(label)).getCurrentTextColor());
            }
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable.
            String row = rows[i];
            Stubs.waitFor(() -> Stubs.findText(root, row) != null);
        }
    }

    @Test
    public void refreshReloadsTheCurrentTab() {
        MainActivity activity = open();
        View root = activity.getWindow().getDecorView();
        // Parallel arrays: the tab button, a row that tab shows, and the JSON path it loads.
        int[] tabs = {R.id.btn_main, R.id.btn_store, R.id.btn_silver};
        String[] rows = {"黄金9999", "周大福", "熊猫银币"};
        String[] paths = {"jj.api.example/Cache/home.json", "prices.example/Cache/brand.json", "prices.example/Cache/silver.json"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            Stubs.idleFor(0);
            String row = rows[i];
            String path = paths[i];
            Stubs.waitFor(() -> Stubs.findText(root, row) != null);

            activity.findViewById(R.id.btn_refresh).performClick();
            // The tip text is set by the click itself, before any reload finishes.
            assertEquals("刷新中", ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
            // Two requests for the path mean the first load plus the refresh; the hidden tip marks
            // the reload as done.
            Stubs.waitFor(() -> requestsFor(path) == 2 && activity.findViewById(R.id.tv_tips).getVisibility() == View.GONE);
            // Exactly one copy of the row shows the reload replaced the table rather than
            // appending to it.
            assertEquals(1, Stubs.texts(root).stream().filter(row::equals).count());
        }
    }

    @Test
    public void shareAndBackTwiceToExit() {
        MainActivity activity = open();
        activity.findViewById(R.id.btn_share).performClick();
        // Share goes through a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The first back press only warns with a toast; the second one finishes the activity.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fragmentLoadErrorsLeaveTheTipSaying() {
        // A body whose data is a number instead of the expected structure, so the main tab's parse
        // fails.
        server.answer("jj.api.example/Cache/home.json", "{\"data\":5}");
        MainActivity activity = open();
        Stubs.waitFor(() -> "加载失败".equals(((TextView) activity.findViewById(R.id.tv_tips)).getText().toString()));
        assertEquals("加载数据出错", ShadowToast.getTextOfLatestToast());

        // A null answer for the store tab's path; this failure is reported with a different toast
        // from the parse error above.
        server.answer("prices.example/Cache/brand.json", null);
        activity.findViewById(R.id.btn_store).performClick();
        Stubs.idleFor(0);
        Stubs.waitFor(() -> "网络请求失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
