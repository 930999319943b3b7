/*
 * Declares three origin constants; NONE comes first, so its ordinal is zero.
 */
package com.elvalia.imagespirallib.model;

public enum Origin {

  NONE,

  ASSET,

  REMOTE
}
