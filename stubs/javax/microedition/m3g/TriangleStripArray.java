// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {}
    public TriangleStripArray(int[] indices, int[] stripLengths) {}
}
