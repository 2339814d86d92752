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
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Launcher): starts the
 * stand-in servers, starts the launcher activity as the launcher intent does, follows it to
 * MainPage and prints the rows of its four tables. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Stubs.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println(launch.getComponent().getShortClassName() + " -> " + next.getComponent().getShortClassName());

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
