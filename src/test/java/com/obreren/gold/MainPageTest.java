package com.obreren.gold;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    @Before
    public void setUp() {
        Stubs.reset();
    }

    @Test
    public void showsTheFourTables() {
        Activity page = Robolectric.buildActivity(MainPage.class).setup().get();
        Stubs.waitFor(() -> Stubs.texts(page.getWindow().getDecorView()).contains("黄金9999"));
        System.out.println(Stubs.texts(page.getWindow().getDecorView()));
    }
}
