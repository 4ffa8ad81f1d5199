package com.belnefen.api.model;

/**
 * A mix tag.
 */
public final class Tag2 extends JsonModel {
}
