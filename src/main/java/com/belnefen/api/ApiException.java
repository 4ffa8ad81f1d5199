package com.belnefen.api;

/**
 * The API exception class; contains pertinent error information from failed
 * API requests.
 */
public final class ApiException extends Exception {

    /**
     * Constructs a new exception with no detail message.
     */
    public ApiException() {}

    /**
     * Constructs a new exception with the specified detail message.
     * 
     * @param message    The detail message describing this exception
     */
    public ApiException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     * 
     * @param message    The detail message describing this exception
     * @param cause      The exception causing this exception
     */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
