/*
 * Declares one callback taking two titles, a top-of-stack flag and a section id.
 */
package com.garvolor.parkourmapsforminecraft.interfaces;

public interface FragmentListener {
    void changeFragment(String title, boolean topOfStack, String titleBar, String sectionId);
}
