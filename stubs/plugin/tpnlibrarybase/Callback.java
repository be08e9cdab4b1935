// Stand-in for the host framework's Callback, which the host hands in to receive the plug-in's answers.
package plugin.tpnlibrarybase;

import java.util.Map;

public interface Callback {
    void invokeWithDirectly(Map<String, Object> message);
}
