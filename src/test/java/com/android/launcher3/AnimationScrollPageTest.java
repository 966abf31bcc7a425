/*
 * Robolectric tests of the page-scroll animation option. The chosen type is saved under
 * AnimationScrollPage.KEY_PREFERENCE in the device prefs and previewed by moving to a neighbouring
 * page. While the workspace scrolls, the type sets the alpha, scale, translation or rotation of
 * the pages, and each page must be untransformed again once the scroll rests on a page.
 */
package com.android.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.launcher3.util.Themes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationScrollPageTest {

    private static void assertUntransformed(View page) {
        assertEquals(1f, page.getAlpha(), 0f);
        assertEquals(1f, page.getScaleX(), 0f);
        assertEquals(0f, page.getTranslationX(), 0f);
        assertEquals(0f, page.getRotationY(), 0f);
    }

    /**
     * A default of -1 tells that nothing was saved.
     */
    private static int savedType(Launcher launcher) {
        return Utilities.getDevicePrefs(launcher).getInt(AnimationScrollPage.KEY_PREFERENCE, -1);
    }

    private static void touch(View view, int action, float x) {
        // Puts the pointer at x and at the view's vertical middle; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void choosingAType_savesItAndPreviewsItOnANeighbouringPage() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        Workspace workspace = launcher.getWorkspace();
        PopupWindow popup = LauncherTestUtil.openOption(launcher, 1);
        View content = popup.getContentView();
        int accent = Themes.getColorAccent(launcher);
        // On a fresh start the normal type's label is in the accent colour.
        assertEquals(accent, ((TextView) content.findViewById(R.id.text_anim_normal)).getCurrentTextColor());

        // From the first page the preview goes right, from the last one left.
        content.findViewById(R.id.anim_scroll_cube).performClick();
        LauncherTestUtil.settle();
        assertEquals(AnimationScrollPage.TYPE_ANIM_CUBE, savedType(launcher));
        // Cube was chosen on page 0, so the preview moved right to page 1; smooth was then chosen
        // on page 1, so it moved back to page 0.
        assertEquals(1, workspace.getCurrentPage());
        assertEquals(accent, ((TextView) content.findViewById(R.id.text_anim_cube)).getCurrentTextColor());
        content.findViewById(R.id.anim_scroll_smooth).performClick();
        LauncherTestUtil.settle();
        assertEquals(AnimationScrollPage.TYPE_ANIM_SMOOTH, savedType(launcher));
        assertEquals(0, workspace.getCurrentPage());

        // Mid-swipe the pages fade, and taps on a type are ignored.
        int width = workspace.getWidth();
        // A drag from 80% to 20% of the width without lifting leaves the workspace mid-transition,
        // with page 0 about 0.4 opaque under the smooth type.
        touch(workspace, MotionEvent.ACTION_DOWN, width * 0.8f);
        touch(workspace, MotionEvent.ACTION_MOVE, width * 0.5f);
        touch(workspace, MotionEvent.ACTION_MOVE, width * 0.2f);
        assertTrue(workspace.getPageInTransition());
        assertEquals(0.4f, workspace.getPageAt(0).getAlpha(), 0.05f);
        content.findViewById(R.id.anim_scroll_stack).performClick();
        // The saved type is still smooth, so the stack tap was ignored.
        assertEquals(AnimationScrollPage.TYPE_ANIM_SMOOTH, savedType(launcher));
        // Lifting after the leftward drag lets the workspace settle on page 1.
        touch(workspace, MotionEvent.ACTION_UP, width * 0.2f);
        LauncherTestUtil.settle();
        assertEquals(1, workspace.getCurrentPage());
        assertFalse(workspace.getPageInTransition());
        assertUntransformed(workspace.getPageAt(0));
        assertUntransformed(workspace.getPageAt(1));

        content.findViewById(R.id.popup_anim_scroll_container).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void eachType_transformsThePagesInViewItsOwnWay() {
        Launcher launcher = LauncherTestUtil.startLauncher();
        Workspace workspace = launcher.getWorkspace();
        View left = workspace.getPageAt(0);
        View right = workspace.getPageAt(1);
        int width = workspace.getWidth();
        int[] types = {AnimationScrollPage.TYPE_ANIM_NORMAL, AnimationScrollPage.TYPE_ANIM_SMOOTH,
                AnimationScrollPage.TYPE_ANIM_STACK, AnimationScrollPage.TYPE_ANIM_CUBE};
        for (int type : types) {
            // commit stores the type at once, before the next scroll.
            Utilities.getDevicePrefs(launcher).edit().putInt(AnimationScrollPage.KEY_PREFERENCE, type).commit();
            // Half a page width leaves pages 0 and 1 each half in view.
            workspace.scrollTo(width / 2, 0);
            switch (type) {
                case AnimationScrollPage.TYPE_ANIM_NORMAL:
                    assertUntransformed(left);
                    assertUntransformed(right);
                    break;
                case AnimationScrollPage.TYPE_ANIM_SMOOTH:
                    // Smooth only fades each half-visible page to 0.5, without moving it.
                    assertEquals(0.5f, left.getAlpha(), 0.01f);
                    assertEquals(0.5f, right.getAlpha(), 0.01f);
                    assertEquals(0f, left.getTranslationX(), 0f);
                    break;
                case AnimationScrollPage.TYPE_ANIM_STACK:
                    // Stack shifts the leaving page by half the width, shrinks it to 0.9 and fades
                    // it to 0.5, and leaves the incoming page untouched.
                    assertEquals(width / 2f, left.getTranslationX(), 1f);
                    assertEquals(0.9f, left.getScaleX(), 0.01f);
                    assertEquals(0.5f, left.getAlpha(), 0.01f);
                    assertUntransformed(right);
                    break;
                case AnimationScrollPage.TYPE_ANIM_CUBE:
                    // Cube turns the pages about their shared edge: the left page pivots on its
                    // right side to -45 degrees, the right one on its left side to 45, with no
                    // fading.
                    assertEquals(-45f, left.getRotationY(), 0.5f);
                    assertEquals(width, left.getPivotX(), 0f);
                    assertEquals(45f, right.getRotationY(), 0.5f);
                    assertEquals(0f, right.getPivotX(), 0f);
                    assertEquals(1f, left.getAlpha(), 0f);
                    break;
            }
            // A full page width rests on page 1, where every type must leave both pages
            // untransformed.
            workspace.scrollTo(width, 0);
            assertUntransformed(left);
            assertUntransformed(right);
        }
    }
}
