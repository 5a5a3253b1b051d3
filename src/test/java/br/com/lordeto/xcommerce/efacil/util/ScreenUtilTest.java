package br.com.lordeto.xcommerce.efacil.util;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.camera.CameraImplFragment;
import br.com.lordeto.xcommerce.efacil.history.HistoryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilTest {

    @Test
    public void eachScreenHasItsFragmentAndSlide() {
        ScreenUtil screens = ScreenUtil.instance();
        assertTrue(screens.getFirstScreenApp() instanceof HistoryFragment);
        assertTrue(screens.getScreen(PrpScreen.CAMERA) instanceof CameraImplFragment);
        assertTrue(screens.getScreen(PrpScreen.HISTORY) instanceof HistoryFragment);

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FragmentTransaction toCamera = screens.setConfigScreenAnimation(PrpScreen.CAMERA, activity.getSupportFragmentManager().beginTransaction());
        assertEquals(R.anim.slide_in_right, (int) ReflectionHelpers.getField(toCamera, "mEnterAnim"));
        assertEquals(R.anim.slide_out_left, (int) ReflectionHelpers.getField(toCamera, "mExitAnim"));

        FragmentTransaction toHistory = screens.setConfigScreenAnimation(PrpScreen.HISTORY, activity.getSupportFragmentManager().beginTransaction());
        assertEquals(android.R.anim.slide_in_left, (int) ReflectionHelpers.getField(toHistory, "mEnterAnim"));
        assertEquals(android.R.anim.slide_out_right, (int) ReflectionHelpers.getField(toHistory, "mExitAnim"));
    }
}
