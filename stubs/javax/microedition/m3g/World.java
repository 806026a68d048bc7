// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class World extends Group {
    public void setActiveCamera(Camera camera) {} public void setBackground(Background background) {}
}
