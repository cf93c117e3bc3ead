/*
 * Stand-in for org.webrtc.MediaConstraints from the WebRTC Android library: the mandatory
 * key/value list a capture source is created with. The stand-in audio source has no processing to
 * apply them to.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    /** One constraint, e.g. ("googEchoCancellation", "true"). */
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
}
