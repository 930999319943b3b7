/*
 * Declares two constants: EDIT_COLOR has ordinal zero and NONE has ordinal one.
 */
package com.elvalia.imagespirallib.selection;

public enum EditableMode {

  EDIT_COLOR,

  //NO EDITABLE
  NONE
}
