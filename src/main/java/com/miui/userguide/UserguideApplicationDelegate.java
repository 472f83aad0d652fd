/*
 * A delegate whose a() starts the boot loader and whose b() stops its services, each after the
 * base behavior.
 */
package com.miui.userguide;

import miui.external.ApplicationDelegate;

public class UserguideApplicationDelegate extends ApplicationDelegate {

    @Override
    public void a() {
        super.a();
        BootLoader.init();
    }

    @Override
    public void b() {
        super.b();
        BootLoader.stopServices();
    }

}
