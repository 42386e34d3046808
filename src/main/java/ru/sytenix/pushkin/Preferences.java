/*
 * Names boolean flags; the push listener reads SENT_TOKEN_TO_SERVER to build its fallback link.
 */
package ru.sytenix.pushkin;

public class Preferences {

    // Shared preference keys
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
 }
