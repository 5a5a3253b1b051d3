package br.com.lordeto.xcommerce.efacil.interfaces;

/**
 * Told when an operation starts and, with its result, when it has finished.
 */
public interface SimpleOperation<S, F> {

    /**
     * Same shape as the package-private SimpleOperationLib, which code outside its package cannot
     * implement.
     */
    void onStart(S input);

    void onFinished(F result);
}
