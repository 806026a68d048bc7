// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
