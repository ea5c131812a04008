/*
 * Single callback taking a section and a location string.
 */
package ch.nth.android.apload.common;

public interface NavigationController
{
    void navigate(String section, String location);
}
