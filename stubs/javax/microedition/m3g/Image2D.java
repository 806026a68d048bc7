// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99, RGBA = 100;
    public Image2D(int format, Object image) {}
    public Image2D(int format, int width, int height) {}
    public Image2D(int format, int width, int height, byte[] image) {}
    public Image2D(int format, int width, int height, byte[] image, byte[] palette) {}
}
