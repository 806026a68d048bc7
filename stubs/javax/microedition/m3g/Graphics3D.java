// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

/**
 * Draws nothing. JSR-184 throws IllegalStateException when rendering without a bound target, and
 * this stub never does.
 */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();
    private Graphics3D() {}
    public static Graphics3D getInstance() { return instance; }
    public void bindTarget(Object target, boolean depthBuffer, int hints) {} public void releaseTarget() {}
    public void clear(Background background) {} public void setCamera(Camera camera, Transform transform) {}
    public void render(Node node, Transform transform) {}
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {}
}
