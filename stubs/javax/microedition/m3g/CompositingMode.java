// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

/**
 * Every setting is dropped. JSR-184 stores them and rejects an unknown blending mode.
 */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64, ALPHA_ADD = 65, REPLACE = 68;
    public void setBlending(int mode) {} public void setAlphaThreshold(float threshold) {}
    public void setDepthTestEnable(boolean enable) {} public void setDepthWriteEnable(boolean enable) {}
    public void setColorWriteEnable(boolean enable) {} public void setAlphaWriteEnable(boolean enable) {}
    public void setDepthOffset(float factor, float units) {}
}
