package com.obreren.gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Launcher): starts the
 * stand-in servers and starts each launcher entry as the launcher does, on a new install. SplashActivity
 * is followed to MainPage; MainActivity is answered 同意 as by a first-time user. It prints the rows
 * of the four tables that each shows. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void splashActivity() throws Exception {
        Stubs.reset();
        SplashActivity splash = Stubs.launch(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        printTables("SplashActivity -> " + next.getComponent().getShortClassName(), page);
    }

    @Test
    public void mainActivity() {
        Stubs.reset();
        MainActivity main = Stubs.launch(MainActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        printTables("MainActivity: 同意, 金价", main);
    }

    private static void printTables(String heading, Activity page) {
        System.out.println(heading);
        Stubs.waitFor(() -> Stubs.findText(page.getWindow().getDecorView(), "名称") != null
                && Stubs.find(page.getWindow().getDecorView(), GridLayout.class).getChildCount() > 6);
        Stubs.idleFor(0);
        List<GridLayout> grids = new ArrayList<>();
        collectGrids(page.getWindow().getDecorView(), grids);
        for (GridLayout grid : grids) {
            StringBuilder table = new StringBuilder(((TextView) grid.getChildAt(0)).getText().toString().trim());
            for (int i = 1; i < grid.getChildCount(); i++) {
                table.append((i - 1) % 5 == 0 ? "\n  " : " | ").append(((TextView) grid.getChildAt(i)).getText());
            }
            System.out.println(table);
        }
    }

    private static void collectGrids(View view, List<GridLayout> grids) {
        if (view instanceof GridLayout) {
            grids.add((GridLayout) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectGrids(((ViewGroup) view).getChildAt(i), grids);
            }
        }
    }
}
