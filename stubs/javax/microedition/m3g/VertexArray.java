// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    public VertexArray(int numVertices, int numComponents, int componentSize) {}
    public void set(int firstVertex, int numVertices, short[] values) {}
    public void set(int firstVertex, int numVertices, byte[] values) {}
}
