/*
 * Lazily created singleton mapping PrpScreen values to new fragment instances and to slide
 * animations on a fragment transaction; HistoryFragment doubles as the first screen.
 */
package br.com.lordeto.xcommerce.efacil.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import br.com.lordeto.xcommerce.efacil.camera.CameraImplFragment;
import br.com.lordeto.xcommerce.efacil.history.HistoryFragment;

public class ScreenUtil {

	private static ScreenUtil instance;

	private ScreenUtil(){ }

	public static ScreenUtil instance(){
		if (instance == null){
			instance = new ScreenUtil();
		}

		return instance;
	}

	public Fragment getFirstScreenApp(){
        return new HistoryFragment();
    }


	public Fragment getScreen(PrpScreen screen) {
		Fragment screenResult = null;
		// Only CAMERA and HISTORY are mapped; any other screen value leaves the result null.
		switch (screen) {
		case CAMERA:
			screenResult = new CameraImplFragment();
			break;
		case HISTORY:
            screenResult = new HistoryFragment();
			break;
		}
		return screenResult;
	}

	public FragmentTransaction setConfigScreenAnimation(PrpScreen screen, FragmentTransaction ft){
		FragmentTransaction result = null;
		// Each mapped screen applies configSlideAnimation with its own argument; unmapped screens
		// return null without touching the transaction.
		switch (screen){
		case CAMERA:
			result = AnimationPrpUtils.configSlideAnimation(ft, 0);
			break;
		case HISTORY:
			result = AnimationPrpUtils.configSlideAnimation(ft, 1);
		}
		return result;
	}

}
