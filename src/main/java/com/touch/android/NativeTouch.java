package com.touch.android;

/**
 * Marker class: its presence tells fgextension.nativetouch.isFrameworkAvailable() that the module is
 * part of this build.
 */
public final class NativeTouch {
}
