package com.belnefen.api.model;

/**
 * A mix tag.
 */
public final class Tag extends JsonModel {
}
