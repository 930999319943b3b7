/*
 * Checks CryptoType's name lookup: the same type is expected for lower-case and upper-case names,
 * and NONE for a name that matches no type.
 */
package com.elvalia.filebox.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoTypeTest {

    @Test public void fromTypeNameMatchesIgnoringCaseAndFallsBackToNone() {
        assertEquals(CryptoType.CONCEAL, CryptoType.CryptoTypeLookup.fromTypeName("conceal"));
        assertEquals(CryptoType.CONCEAL, CryptoType.CryptoTypeLookup.fromTypeName("CONCEAL"));
        // An unknown name is expected to give NONE instead of throwing or returning null.
        assertEquals(CryptoType.NONE, CryptoType.CryptoTypeLookup.fromTypeName("aes"));
    }
}
