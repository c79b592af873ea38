// Stand-in for the io.fotoapparat camera library (the camera is a device): how the preview fills its view.
package io.fotoapparat.parameter;

public enum ScaleType { CenterCrop, CenterInside }
