package com.belnefen.api.model;

/**
 * Image urls by size key, such as "sq250" for a mix cover or "max200" for an avatar.
 */
public final class ArtworkLookup extends JsonModel {
}
