/*
 * Drives GoogleIAP against the stub store inside a Robolectric activity. startHost empties the
 * shared listeners, builds Host and publishes it as TPNEnvironment.activity, so it must come
 * before a plug-in is made. run then sends each call to the plug-in with System.out as the answer
 * callback, and waits in settle before the next call.
 */
package plugin.tpngoogleiap;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import plugin.tpnlibrarybase.TPNActivityListener;

/** The start (README): a host that runs the calls of the system property "calls" and prints the answers. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static class Host extends Activity {
        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Listeners must not join or leave TPNEnvironment.listeners during this loop, since
            // ArrayList.forEach then throws ConcurrentModificationException.
            TPNEnvironment.listeners.forEach(TPNActivityListener::onDestroy);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            TPNEnvironment.listeners.forEach(listener -> listener.onActivityResult(requestCode, resultCode, data));
        }
    }

    static ActivityController<Host> startHost() {
        // The list is static, so if it were not cleared, a plug-in from an earlier test would
        // still hear this host.
        TPNEnvironment.listeners.clear();
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        TPNEnvironment.activity = host.get();
        return host;
    }

    /** AsyncTask runs its tasks one after another: a marker queued behind them ends last. */
    static void settle() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.execute(marker);
        // After ten seconds it throws TimeoutException, so the run fails instead of hanging.
        marker.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        ActivityController<Host> host = startHost();
        GoogleIAP plugin = new GoogleIAP();
        plugin.init(System.out::println, "");
        for (String call : System.getProperty("calls", "").split(";")) {
            // The added space makes split always give two words: "restore" becomes ["restore", ""]
            // and "load a,b" becomes ["load", "a,b"].
            String[] words = (call.trim() + " ").split(" ", 2);
            String argument = words[1].trim();
            System.out.println("> " + call.trim());
            switch (words[0]) {
                // An empty call still prints its "> " line but skips settle.
                case "": continue;
                case "load":
                    // Ids are split on commas without trimming, so "a, b" sends " b" with its
                    // space.
                    plugin.loadProducts(new ArrayList<>(Arrays.asList(argument.split(","))), System.out::println);
                    break;
                case "buy": plugin.purchase(argument); break;
                case "subscribe": plugin.purchaseSubscription(argument); break;
                case "restore": plugin.restore(); break;
                case "consume": plugin.consumePurchase(argument); break;
                case "acknowledge": plugin.acknowledgeConsume(argument); break;
                default: throw new IllegalArgumentException("Unknown call: " + call);
            }
            settle();
        }
        host.pause().stop().destroy();
    }
}
