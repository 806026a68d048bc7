// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160, SHADE_FLAT = 164;
    public void setCulling(int mode) {} public void setShading(int mode) {} public void setWinding(int mode) {}
    public void setTwoSidedLightingEnable(boolean enable) {} public void setLocalCameraLightingEnable(boolean enable) {}
    public void setPerspectiveCorrectionEnable(boolean enable) {}
}
