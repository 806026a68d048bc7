// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    public AnimationTrack(KeyframeSequence sequence, int property) {}
    public void setController(AnimationController controller) {}
}
