/*
 * Non-instantiable holder type with two nested holder types, each closed by a private constructor.
 */
package com.miui.userguide;

public abstract class TrackProfile {

    private TrackProfile() {}

    public static abstract class EventKey {

        private EventKey() {}
    }

    public static abstract class Page {

        private Page() {}
    }
}
