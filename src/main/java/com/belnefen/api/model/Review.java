package com.belnefen.api.model;

/**
 * A review, holding the mix it is about.
 */
public final class Review {

    /** The reviewed mix */
    public Mix mix;
}
