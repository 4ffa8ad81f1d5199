package com.belnefen.utils;

/**
 * One entry of the notice list.
 */
public final class Notice {
    public String title;
    public String date;
}
