/*
 * Checks the two CardTest paths that go through an Activity: the native page's click handler and
 * the location permission request.
 */
package com.zalvalio.uhplugin.cardtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;

import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidHostedTest {
    @Test
    public void tappingTheNativePageReturnsItsAnswer() {
        NativePageActivity activity = Robolectric.buildActivity(NativePageActivity.class).setup().get();
        // The view tapped is the first child of the first view under the content frame.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();

        // The click is expected to finish the activity with CardTest.REQUEST_CODE as its result
        // code and the answer text in the extra "respond".
        assertTrue(activity.isFinishing());
        assertEquals(CardTest.REQUEST_CODE, shadowOf(activity).getResultCode());
        assertEquals("我是原生页面", shadowOf(activity).getResultIntent().getStringExtra("respond"));
    }

    @Test
    public void requestPermissionsAsksTheActivityForLocation() throws Exception {
        Page page = new Page();
        page.call("CardTest.requestPermissions", "{}");

        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(CardTest.REQUEST_CODE, request.requestCode);
        // Fine location comes before coarse, in one request under CardTest.REQUEST_CODE.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
    }
}
