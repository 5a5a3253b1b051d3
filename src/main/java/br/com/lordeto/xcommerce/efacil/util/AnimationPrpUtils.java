package br.com.lordeto.xcommerce.efacil.util;

import android.support.v4.app.FragmentTransaction;

import br.com.lordeto.xcommerce.efacil.R;

/**
 * Slide animations between the screens.
 */
public class AnimationPrpUtils {

    /**
     * Direction 0 slides the new screen in from the right (to the camera); any other value slides
     * it in from the left (back to the history).
     */
    public static FragmentTransaction configSlideAnimation(FragmentTransaction ft, int direction) {
        if (direction == 0) {
            // Sliding in from the right uses the app's own animation resources.
            return ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // The same transaction comes back, so calls can be chained.
        return ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
