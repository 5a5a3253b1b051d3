package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Receives a task when it starts and again when it has finished.
 */
interface SimpleOperationLib<S, F> {

    /**
     * Package-private interface, so only types in this package can implement or call it.
     */
    void onStart(S task);

    void onFinished(F task);
}
