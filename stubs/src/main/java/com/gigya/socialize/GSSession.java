/*
 * Stand-in for Gigya's session (a social sign-in service the app has switched off; its library
 * isn't served). The stand-in never signs anyone in, so no session exists; the type is here for
 * GSAPI.getSession().
 */
package com.gigya.socialize;

public final class GSSession {

    private GSSession() {
    }

    public boolean isValid() {
        return false;
    }
}
