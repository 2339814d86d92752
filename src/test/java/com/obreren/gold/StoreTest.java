/*
 * Robolectric tests for the gold store screens. They check StorePage's brand table and the
 * StoreDetail intent it starts with dir and dirname. They also check StoreDetail's store list,
 * brand picture and bottom navigation, and the server message shown for a brand with no stores.
 * Answers come from a fresh StubServer per test.
 */
package com.obreren.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.obreren.gold.stub.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = Stubs.reset();
    }

    @Test
    public void storePageListsBrandsAndOpensTheirStores() {
        StorePage page = Robolectric.buildActivity(StorePage.class).setup().get();
        View root = page.getWindow().getDecorView();
        Stubs.waitFor(() -> Stubs.findText(root, "老凤祥") != null);
        // Header columns plus sample gold and platinum prices from the default stub answer.
        assertTrue(Stubs.texts(root).containsAll(List.of("名称", "黄金价格", "铂金价格", "报价时间", "1025", "580")));
        assertEquals(Color.parseColor("#FFA432"), Stubs.findText(root, "金店").getCurrentTextColor());

        Stubs.findText(root, "老凤祥").performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(StoreDetail.class.getName(), detail.getComponent().getClassName());
        // The brand row passes its short dir code and its display name.
        assertEquals("lfx", detail.getStringExtra("dir"));
        assertEquals("老凤祥", detail.getStringExtra("dirname"));
    }

    @Test
    public void storeDetailShowsStoresPictureAndNav() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetail.class)
                .putExtra("dir", "zss").putExtra("dirname", "周生生");
        StoreDetail detail = Robolectric.buildActivity(StoreDetail.class, intent).setup().get();
        View root = detail.getWindow().getDecorView();
        Stubs.waitFor(() -> Stubs.findText(root, "上海南京路店") != null);
        assertTrue(Stubs.texts(root).containsAll(List.of("周生生", "1032 元/克", "592 元/克", "2025-12-12")));
        // The store list is requested by dir, with the page suffix _1.
        assertTrue(server.requests.contains("api.example/Cache/brand/zss_1.json"));

        ImageView image = Stubs.find(Stubs.find(root, ScrollView.class), ImageView.class);
        // The picture goes into the image inside the scroll view and is requested by the
        // URL-encoded brand name taken from dirname.
        Stubs.waitFor(() -> image.getDrawable() != null);
        assertTrue(server.requests.contains("/api/?op=storepic&store=%E5%91%A8%E7%94%9F%E7%94%9F"));

        // After pending work runs, the 银价 nav label must have a visible area on screen.
        Stubs.idleFor(0);
        assertTrue(Stubs.findText(root, "银价").getGlobalVisibleRect(new Rect()));
        ((View) Stubs.findText(root, "银价").getParent()).performClick();
        // The nav container starts SilverPage and finishes the detail.
        assertEquals(SilverPage.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void storeDetailForAnUnknownBrandShowsTheServersMessage() {
        // No dirname extra is given; the toast is the server's message for the unknown dir.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetail.class).putExtra("dir", "none");
        Robolectric.buildActivity(StoreDetail.class, intent).setup();
        Stubs.waitFor(() -> "没有该品牌的金店".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
