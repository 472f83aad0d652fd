/*
 * Plain message with a code, an object and two int arguments.
 */
package com.miui.vip.comm;

public class Msg {
    public int what;
    public Object obj;
    public int arg1;
    public int arg2;

    /**
     * Builds a new Msg on each call; for example, obtain(3, o, 7, 8, 9) sets arg1 to 7 and arg2 to
     * 8, and ignores 9.
     */
    public static Msg obtain(int what, Object obj, int... args) {
        Msg msg = new Msg();
        msg.what = what;
        msg.obj = obj;
        if (args != null && args.length > 0) {
            msg.arg1 = args[0];
            if (args.length > 1) {
                msg.arg2 = args[1];
            }
        }
        return msg;
    }
}
