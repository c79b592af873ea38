// Stand-in for the io.fotoapparat camera library (the camera is a device): the lenses a device can have.
package io.fotoapparat.characteristic;

/**
 * No External lens here, unlike the library.
 */
public enum LensPosition { Back, Front }
