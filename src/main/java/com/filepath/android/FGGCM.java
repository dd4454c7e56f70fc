package com.filepath.android;

/**
 * Marker class: its presence tells fgextension.androidgcm.isFrameworkAvailable() that the module is
 * part of this build.
 */
public final class FGGCM {
}
