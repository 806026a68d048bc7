// Stand-in for the M3G API (JSR-184), not a renderer: real 4x4 matrix maths, row-major, angles in degrees.
package javax.microedition.m3g;

/**
 * A zero rotation axis with a nonzero angle fills the matrix with NaN here, where JSR-184 throws
 * IllegalArgumentException.
 */
public class Transform {
    private final float[] m = new float[16];

    public Transform() { setIdentity(); }
    public void setIdentity() { for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0; }
    public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }
    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }
    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }
    public void transpose() {
        for (int r = 0; r < 4; r++) for (int c = r + 1; c < 4; c++) { float t = m[r * 4 + c]; m[r * 4 + c] = m[c * 4 + r]; m[c * 4 + r] = t; }
    }
    public void postMultiply(Transform transform) { post(transform.m); }
    public void postTranslate(float tx, float ty, float tz) { post(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1}); }
    public void postScale(float sx, float sy, float sz) { post(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1}); }
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) return;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / len, y = ay / len, z = az / len, c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1 - c;
        post(new float[] {t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0, t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0, 0, 0, 0, 1});
    }
    private void post(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }
}
