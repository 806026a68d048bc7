// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {}
    public void setRepeatMode(int mode) {} public void setDuration(int duration) {}
    public void setValidRange(int first, int last) {} public void setKeyframe(int index, int time, float[] value) {}
}
