// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Fog extends Object3D {
    public void setColor(int rgb) {} public void setMode(int mode) {}
    public void setLinear(float near, float far) {} public void setDensity(float density) {}
}
