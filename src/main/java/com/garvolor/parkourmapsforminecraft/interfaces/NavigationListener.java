/*
 * Declares one callback taking a section name and a flag for reopening an existing screen.
 */
package com.garvolor.parkourmapsforminecraft.interfaces;

public interface NavigationListener {
    void openScreen(String section, boolean reopenExisted);

}
