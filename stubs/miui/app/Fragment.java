/*
 * Stand-in for the MIUI platform SDK's miui.app.Fragment: an android.app.Fragment whose view comes
 * from onInflateView, inflated with the theme given to setThemeRes.
 */
package miui.app;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    private int themeRes;

    public void setThemeRes(int themeRes) {
        this.themeRes = themeRes;
    }

    public ActionBar getActionBar() {
        return new ActionBar(getActivity() != null ? getActivity().getActionBar() : null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (themeRes != 0) {
            inflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), themeRes));
        }
        return onInflateView(inflater, container, savedInstanceState);
    }

    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
