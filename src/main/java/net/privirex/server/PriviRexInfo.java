package net.privirex.server;

import java.util.Locale;
import java.util.Set;

/**
 * What a player's Evade Client said in its hello: client version, API version, lower-cased feature names, and when it
 * was received (epoch millis).
 */
public record PriviRexInfo(String version, int api, Set<String> features, long at) {

    /** Does the client have this feature? Matching ignores case, as parseHello stores features lower-cased. */
    public boolean hasFeature(String feature) {
        return feature != null && features.contains(feature.toLowerCase(Locale.ROOT));
    }
}
