/* The app's native library: FaceCameraBase loads it, no Java member calls into it. */
int samcamera_loaded = 1;
