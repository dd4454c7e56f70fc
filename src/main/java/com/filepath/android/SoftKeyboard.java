package com.filepath.android;

/**
 * Marker class: its presence tells fgextension.softkeyboard.isFrameworkAvailable() that the module is
 * part of this build.
 */
public final class SoftKeyboard {
}
