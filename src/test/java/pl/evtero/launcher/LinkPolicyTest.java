/*
 * Checks the two pure decisions of LinkPolicy without Android. The first is decide, taking the
 * current page, the target URL, whether the target is the main frame and whether a gesture started
 * it, and returning BLOCK, EMBED or EXTERNAL. The second is legacyDefault, taking the
 * first-install and last-update times.
 */
package pl.evtero.launcher;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.evtero.launcher.LinkPolicy.Action.BLOCK;
import static pl.evtero.launcher.LinkPolicy.Action.EMBED;
import static pl.evtero.launcher.LinkPolicy.Action.EXTERNAL;

public class LinkPolicyTest {
    private static final String OWN = "https://app.example/";

    @Test
    public void decideAcceptsOnlyPlainHttpsAndForeignLinksOnAGestureFromAnOwnPage() {
        // Sub-frames, http, a non-default port and user info are blocked; an explicit port 443
        // counts as the default and embeds; the host matches case-insensitively, so an own target
        // embeds even from a foreign page.
        assertEquals(BLOCK, LinkPolicy.decide(OWN, "https://app.example/frame", false, true));
        assertEquals(BLOCK, LinkPolicy.decide(OWN, "http://app.example/", true, true));
        assertEquals(BLOCK, LinkPolicy.decide(OWN, "https://app.example:8443/", true, true));
        assertEquals(EMBED, LinkPolicy.decide(OWN, "https://app.example:443/", true, false));
        assertEquals(BLOCK, LinkPolicy.decide(OWN, "https://user@app.example/", true, true));
        assertEquals(EMBED, LinkPolicy.decide("https://other.example/", "https://APP.Example/a", true, false));
        // A foreign target opens externally only with a gesture and only when the current page is
        // the app's own.
        assertEquals(EXTERNAL, LinkPolicy.decide(OWN, "https://other.example/", true, true));
        assertEquals(BLOCK, LinkPolicy.decide(OWN, "https://other.example/", true, false));
        assertEquals(BLOCK, LinkPolicy.decide("https://other.example/", "https://third.example/", true, true));
    }

    @Test
    public void legacyDefaultOnlyForAPackageUpdatedSinceAKnownInstall() {
        // True only when a nonzero install time is followed by a later update; equal times or an
        // install time of 0 give false.
        assertTrue(LinkPolicy.legacyDefault(1000, 5000));
        assertFalse(LinkPolicy.legacyDefault(1000, 1000));
        assertFalse(LinkPolicy.legacyDefault(0, 5000));
    }
}
