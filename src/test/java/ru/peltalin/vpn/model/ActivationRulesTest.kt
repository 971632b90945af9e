/*
 * Pure JVM tests of activation code formatting, activation link parsing and the exact match of a
 * challenge's canonical message.
 */
package ru.peltalin.vpn.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationRulesTest {
    @Test
    fun codeIsNormalisedAsTypedAndBackspaceStillDeletes() {
        // Normalising uppercases the input and drops spaces and underscores, then groups the
        // characters in fours joined by dashes.
        assertEquals("SR9J-KZVT-K3TV", ActivationCodeFormat.normalize(" sr9j kzvt_k3tv "))
        // A dash is added only when a character follows a full group.
        assertEquals("SR9J-K", ActivationCodeFormat.normalize("SR9JK"))
        // Backspace over the dash after a full group leaves the group, not the dash again.
        assertEquals("SR9J", ActivationCodeFormat.normalize("SR9J-"))
        // Characters beyond three groups are dropped.
        assertEquals("SR9J-KZVT-K3TV", ActivationCodeFormat.normalize("SR9J-KZVT-K3TVXX"))
        assertTrue(ActivationCodeFormat.isComplete("SR9J-KZVT-K3TV"))
        assertFalse(ActivationCodeFormat.isComplete("SR9J-KZVT-K3T"))
        // The canonical form is the twelve characters with no dashes.
        assertEquals("SR9JKZVTK3TV", ActivationCodeFormat.canonical("SR9J-KZVT-K3TV"))
    }

    @Test
    fun linkParserReadsQueryOrPathAndRefusesOtherLinks() {
        // The scheme is matched without regard to case, and the code comes from the code query
        // parameter or from the path, then is normalised.
        assertEquals("SR9J-KZVT-K3TV", ActivationLinkParser.parseActivationCode("peltalin://activate?code=sr9j-kzvt-k3tv"))
        assertEquals("SR9J-KZVT-K3TV", ActivationLinkParser.parseActivationCode("PELTALIN://activate/SR9JKZVTK3TV"))
        // Another scheme, another host, an incomplete code or no code at all each yield null.
        assertNull(ActivationLinkParser.parseActivationCode("https://activate/SR9J-KZVT-K3TV"))
        assertNull(ActivationLinkParser.parseActivationCode("peltalin://other?code=SR9J-KZVT-K3TV"))
        assertNull(ActivationLinkParser.parseActivationCode("peltalin://activate?code=SR9J"))
        assertNull(ActivationLinkParser.parseActivationCode("peltalin://activate"))
    }

    @Test
    fun canonicalMessageMustMatchEveryField() {
        // The message is a fixed version line, then challenge id, nonce, fingerprint and
        // timestamp, each on its own line.
        val message = "peltalin-activation-v1\nc1\nn1\nf1\n2026-01-01T00:00:00Z".toByteArray()
        assertTrue(ActivationChallengeCanonicalizer.matchesCanonicalMessage(message, "c1", "n1", "f1", "2026-01-01T00:00:00Z"))
        assertFalse(ActivationChallengeCanonicalizer.matchesCanonicalMessage(message, "c1", "n2", "f1", "2026-01-01T00:00:00Z"))
        // A single byte appended after the last field makes the match fail, so the whole message
        // must be equal, not just its start.
        assertFalse(ActivationChallengeCanonicalizer.matchesCanonicalMessage(message + 0x20, "c1", "n1", "f1", "2026-01-01T00:00:00Z"))
    }
}
