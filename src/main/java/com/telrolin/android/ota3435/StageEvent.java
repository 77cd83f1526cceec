/*
 * An empty class with no fields or methods, usable only as a type.
 */
package com.telrolin.android.ota3435;

public class StageEvent {
}
