// Stand-in for the io.fotoapparat camera library (the camera is a device): the focus modes the focus selectors name.
package io.fotoapparat.parameter;

/**
 * Lacks the library's Infinity, Macro, EDOF and ContinuousFocusVideo modes.
 */
public enum FocusMode { Fixed, Auto, ContinuousFocusPicture }
