/*
 * Stand-in for the Nokia UI API interface of the same name (part of the phone's firmware). The
 * game only keeps a reference to it and calls none of its methods.
 */
package com.nokia.mid.ui;

/**
 * Declares none of the Nokia interface's drawing methods.
 */
public interface DirectGraphics {
}
