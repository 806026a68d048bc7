// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {}
    public void setCrop(int cropX, int cropY, int width, int height) {}
}
