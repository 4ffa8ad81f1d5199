/*
 * Checked exception with no fields, constructors or methods of its own.
 */
package com.belnefen.utils;

public final class UtilityException extends Exception {

}
