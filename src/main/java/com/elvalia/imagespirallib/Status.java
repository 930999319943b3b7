/*
 * Declares three status constants, with no fields or methods.
 */
package com.elvalia.imagespirallib;

public enum Status {

  SUCCESS,
  ERROR,
  LOADING
}
