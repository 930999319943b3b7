package com.elvalia.instasquare;

import com.elvalia.splashactivity.PhotoLibSplashActivity;

/**
 * Overrides only the next-activity target of the inherited splash behaviour.
 */
public final class SelectImageActivity extends PhotoLibSplashActivity {

  /** Activity that is opened for the selected image. */
  @Override public Class<?> getNextActivityClass() {
    return InstaSquareActivity.class;
  }
}
