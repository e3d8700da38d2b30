/*
 * Asks the package manager for the launcher intent and starts that activity as the launcher would.
 * It then checks that the home fragment fills the container with five visible buttons in order,
 * each laid out with a non-empty on-screen rectangle. The texts are gathered by a depth-first walk
 * of the view tree and printed to the test log.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the app the way the launcher does and prints what its first screen holds. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensHomeScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.pdfreader");
        // Null here means no activity in the manifest takes the launcher intent.
        assertNotNull("the manifest names a launcher activity", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The cast to MainActivity fails the test if the launcher entry is another activity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted work so the home fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home instanceof HomeFragment);
        List<String> buttons = new ArrayList<>();
        collectTexts(home.requireView(), buttons);
        System.out.println("First screen: " + launcher.getSimpleName() + ", " + home.getClass().getSimpleName() + " " + buttons);
        // The expected labels, in layout order.
        assertEquals(List.of("Load document", "Library", "Web browser", "Bookmarks", "Menu"), buttons);

        // After layout each button lies on the screen with a real size.
        ViewGroup column = (ViewGroup) home.requireView();
        // Child i is paired with the i-th collected text, so the column's direct children are
        // taken to be the buttons in order.
        for (int i = 0; i < column.getChildCount(); i++) {
            View button = column.getChildAt(i);
            Rect onScreen = new Rect();
            // getGlobalVisibleRect returns false when no part of the view is visible.
            assertTrue(buttons.get(i) + " is on screen", button.getGlobalVisibleRect(onScreen));
            assertTrue(buttons.get(i) + " has a size", onScreen.width() > 0 && onScreen.height() > 0);
        }
    }

    private static void collectTexts(View view, List<String> out) {
        // Buttons are TextViews, so they are collected here; hidden ones are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, keeping the list in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
