// Stand-in for the host framework's listener of its activity's lifecycle and results.
package plugin.tpnlibrarybase;

import android.content.Intent;

public interface TPNActivityListener {
    void onCreate();
    void onStart();
    void onStop();
    void onResume();
    void onPause();
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
