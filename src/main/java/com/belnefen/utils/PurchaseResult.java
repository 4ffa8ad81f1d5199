package com.belnefen.utils;

/**
 * The store's answer to a billing call: its response code (-1005 when the user cancelled) and a
 * message to show.
 */
public final class PurchaseResult {
    public final int responseCode;
    public final String message;

    public PurchaseResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }
}
