/*
 * Maps each crypto type to its stored name and back. The lookup compares names without regard to
 * case and falls back to NONE, so callers always get a value and never null.
 */
package com.elvalia.filebox.core

enum class CryptoType(private val typeName: String) {

    ////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////

    CONCEAL("conceal"),

    NONE("");


    ////////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////////

    fun getTypeName(): String {
        return this.typeName
    }


    ////////////////////////////////////////////////
    // COMPANION
    ////////////////////////////////////////////////

    companion object CryptoTypeLookup {
        /**
         * Walks every constant in declaration order and returns the first whose name matches
         * case-insensitively, so "CONCEAL" and "conceal" both give CONCEAL; unknown names give
         * NONE.
         */
        fun fromTypeName(typeName: String): CryptoType {
            for (type in CryptoType.values()) {
                if (type.getTypeName().toLowerCase() == typeName.toLowerCase()) {
                    return type
                }
            }

            return NONE
        }
    }
}
