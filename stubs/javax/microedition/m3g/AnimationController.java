// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    public void setSpeed(float speed, int worldTime) {} public void setWeight(float weight) {}
    public void setActiveInterval(int start, int end) {} public void setPosition(float sequenceTime, int worldTime) {}
}
