/*
 * Stand-in for the MIUI SDK's miui.external.ApplicationDelegate: a() runs when the application is
 * created, b() when it terminates.
 */
package miui.external;

public class ApplicationDelegate {

    public void a() {
    }

    public void b() {
    }
}
