package net.elvalia.stickerkeyboardlib;

import shared.crash.reporting.CrashReporter;

/** The sticker keyboard library's entry point: its errors go to the app's one error reporter. */
public final class StickerKeyboard {

    public static void reportError(Throwable throwable) {
        CrashReporter.report(throwable);
    }
}
