/*
 * Static checks with no state: LaunchActivity calls decide for each navigation, trusted for popup
 * and chooser requests, and legacyDefault once on first launch.
 */
package pl.evtero.launcher;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Decides whether a navigation stays in the WebView, opens in another app or is blocked. Only
 * https addresses on the default port and without user info are accepted; foreign hosts open
 * externally only from one of our own pages and only on user activation.
 */
final class LinkPolicy {
    static final String HOST = "app.example";
    static final String OLD_HOST = "legacy.example";

    enum Action {EMBED, EXTERNAL, BLOCK}

    /**
     * Example: first 1000 and last 5000 gives true; equal times, or a first time of 0, give false.
     */
    static boolean legacyDefault(long firstInstallTime, long lastUpdateTime) {
        return firstInstallTime > 0 && lastUpdateTime > firstInstallTime;
    }

    private static boolean ownHost(String host) {
        return HOST.equalsIgnoreCase(host) || OLD_HOST.equalsIgnoreCase(host);
    }

    static boolean trusted(String currentUrl) {
        URI current = https(currentUrl);
        return current != null && ownHost(current.getHost());
    }

    static Action decide(String currentUrl, String destinationUrl, boolean mainFrame,
                         boolean userActivated) {
        // Non-main-frame targets are blocked before their address is parsed.
        if (!mainFrame) return Action.BLOCK;
        URI destination = https(destinationUrl);
        if (destination == null) return Action.BLOCK;
        // Own hosts match case-insensitively and load in place from any page, even without a
        // gesture.
        if (ownHost(destination.getHost())) return Action.EMBED;
        return trusted(currentUrl) && userActivated ? Action.EXTERNAL : Action.BLOCK;
    }

    private static URI https(String value) {
        if (value == null) return null;
        try {
            URI address = new URI(value);
            return "https".equalsIgnoreCase(address.getScheme()) && address.getHost() != null &&
                    address.getUserInfo() == null && (address.getPort() == -1 || address.getPort() == 443)
                    ? address : null;
        } catch (URISyntaxException reason) {
            return null;
        }
    }
}
