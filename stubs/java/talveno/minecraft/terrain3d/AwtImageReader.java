/*
 * Stand-in for talveno.minecraft.terrain3d.AwtImageReader of the author's Terrain3D program (not available), which
 * decodes the image tiles of the cloud store. The local grid files need no decoding, so it holds nothing.
 */
package talveno.minecraft.terrain3d;

public class AwtImageReader {
    public AwtImageReader(int setting) {
    }
}
