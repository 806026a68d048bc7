// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public void setRenderingEnable(boolean enable) {} public void setPickingEnable(boolean enable) {}
    public void setAlphaFactor(float alphaFactor) {} public void setScope(int scope) {}
    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {}
}
