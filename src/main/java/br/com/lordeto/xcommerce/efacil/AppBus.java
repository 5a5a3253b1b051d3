/*
 * Creates one Otto Bus on first request and returns that same instance on every later call.
 */
package br.com.lordeto.xcommerce.efacil;

import com.squareup.otto.Bus;

/**
 * The app's one event bus.
 */
public class AppBus {

    private static Bus instance;

    private AppBus() {
    }

    public static Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }
}
