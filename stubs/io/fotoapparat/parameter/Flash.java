// Stand-in for the io.fotoapparat camera library (the camera is a device): the flash modes a lens can offer.
package io.fotoapparat.parameter;

public enum Flash { On, Off, Auto, Torch, AutoRedEye }
