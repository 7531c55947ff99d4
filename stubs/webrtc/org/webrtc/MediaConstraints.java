/*
 * KeyValuePair keeps neither key nor value, unlike WebRTC's, which stores both.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** WebRTC 替身，见 README。 */
public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {
        }
    }
}
