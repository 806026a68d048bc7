// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public abstract class Object3D {
    public void setUserID(int userID) {} public void setUserObject(Object userObject) {}
    public void addAnimationTrack(AnimationTrack track) {}
}
