package br.com.lordeto.xcommerce.efacil.util;

/**
 * The app's screens; ScreenUtil maps each to its fragment and animation.
 */
public enum PrpScreen {
    CAMERA,
    HISTORY
}
