// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    public void setTranslation(float tx, float ty, float tz) {} public void setScale(float sx, float sy, float sz) {}
    public void setOrientation(float angle, float ax, float ay, float az) {} public void setTransform(Transform transform) {}
}
