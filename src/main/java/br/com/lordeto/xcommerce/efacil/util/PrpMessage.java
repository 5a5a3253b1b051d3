package br.com.lordeto.xcommerce.efacil.util;

/**
 * Message handed to the camera callbacks.
 */
public enum PrpMessage {
    /**
     * The only value, so every message handed over is SUCCESS.
     */
    SUCCESS
}
