/*
 * Net direction reported when a touch ends; STOP means no net scroll.
 */
package com.appyet.view.observablescrollview;

public enum ScrollState {
    STOP, UP, DOWN
}
