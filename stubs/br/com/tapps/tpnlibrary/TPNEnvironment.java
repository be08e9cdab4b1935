// Stand-in for the host framework's environment: the activity that the host sets, and the listeners
// that its activity forwards to.
package br.com.tapps.tpnlibrary;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import plugin.tpnlibrarybase.TPNActivityListener;

public class TPNEnvironment {
    public static Activity activity;
    public static final List<TPNActivityListener> listeners = new ArrayList<>();

    public static Activity getActivity() {
        return activity;
    }

    public static void registerActivityListeners(TPNActivityListener listener) {
        listeners.add(listener);
    }
}
