package com.dorrenix.minifc.miniawt;

/**
 * The application's console: the size snapshot that the desktop reads after each frame.
 */
public class Console extends SizeSnapshot {
}
