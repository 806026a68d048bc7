// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Material extends Object3D {
    public void setColor(int target, int argb) {} public void setShininess(float shininess) {}
    public void setVertexColorTrackingEnable(boolean enable) {}
}
