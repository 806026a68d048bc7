// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

/**
 * Unlike JSR-184, invalid projection values, such as a zero aspect or near equal to far, give
 * infinite or NaN entries instead of IllegalArgumentException.
 */
public class Camera extends Node {
    public static final int GENERIC = 48, PARALLEL = 49, PERSPECTIVE = 50;
    private int type = GENERIC;
    private final Transform projection = new Transform();
    public void setGeneric(Transform transform) { type = GENERIC; projection.set(transform); }
    public void setParallel(float height, float aspect, float near, float far) {
        set(PARALLEL, 2 / (aspect * height), 2 / height, -2 / (far - near), -(near + far) / (far - near), 0, 1);
    }
    public void setPerspective(float fovy, float aspect, float near, float far) {
        float h = (float) Math.tan(Math.toRadians(fovy) / 2);
        set(PERSPECTIVE, 1 / (aspect * h), 1 / h, -(near + far) / (far - near), -2 * near * far / (far - near), -1, 0);
    }
    private void set(int t, float sx, float sy, float zz, float zw, float wz, float ww) {
        type = t; projection.set(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, zz, zw, 0, 0, wz, ww});
    }
    public int getProjection(Transform transform) { if (transform != null) transform.set(projection); return type; }
}
