/*
 * Contract for reporting a named action together with an integer position.
 */
package com.garlania.nosee;

public interface ActionCallback {
    void onAction(String action, int position);
}
