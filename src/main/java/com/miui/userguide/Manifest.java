/*
 * Declares an empty nested permission class and nothing else.
 */
package com.miui.userguide;

public final class Manifest {

    public final static class permission {

    }

}
