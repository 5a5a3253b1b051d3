package br.com.lordeto.xcommerce.efacil.interfaces;

/**
 * Receives the result of a finished piece of work.
 */
public interface OnFinished<T> {

    /**
     * Returns nothing, so the receiver cannot answer back to whoever finished the work.
     */
    void Do(T input);
}
