/*
 * Stand-in for the MIUI SDK's miui.external.Application: creates the delegate that a() gives and
 * hands it the application's creation and termination.
 */
package miui.external;

public abstract class Application extends android.app.Application {

    private ApplicationDelegate delegate;

    public abstract ApplicationDelegate a();

    @Override
    public void onCreate() {
        super.onCreate();
        delegate = a();
        delegate.a();
    }

    @Override
    public void onTerminate() {
        if (delegate != null) {
            delegate.b();
        }
        super.onTerminate();
    }
}
