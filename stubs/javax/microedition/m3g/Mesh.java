// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

/**
 * Accepts an empty submesh array, which JSR-184 rejects with IllegalArgumentException. An
 * appearances array shorter than the submeshes throws from arraycopy.
 */
public class Mesh extends Node {
    private final Appearance[] appearances;
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
    }
    public Appearance getAppearance(int index) { return appearances[index]; }
    public int getSubmeshCount() { return appearances.length; }
}
