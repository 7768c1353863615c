/*
 * Stand-in for talveno.minecraft.terrain3d.Terrain3D, the 3D terrain renderer of the author's other program (not
 * available). This one holds the jME scene graph, an asset manager and the World, and draws nothing.
 */
package talveno.minecraft.terrain3d;

import com.jme3.asset.AssetManager;
import com.jme3.asset.DesktopAssetManager;
import com.jme3.asset.plugins.ClasspathLocator;
import com.jme3.material.plugins.J3MLoader;
import com.jme3.scene.Node;

import java.io.File;

import talveno.minecraft.core.World;

public class Terrain3D {
    private final World world;
    private final Node rootNode = new Node("Root Node");
    private final AssetManager assetManager = createAssetManager();

    public Terrain3D(World world) {
        this.world = world;
    }

    /**
     * Assets from the classpath, with the loader for material definitions: all a scene that is not drawn needs.
     * The classpath locator needs the desktop platform of jme3-desktop at run time.
     */
    private static AssetManager createAssetManager() {
        DesktopAssetManager result = new DesktopAssetManager();
        result.registerLocator("/", ClasspathLocator.class);
        result.registerLoader(J3MLoader.class, "j3m", "j3md");
        return result;
    }

    /**
     * The folder of the downloaded ELVIS tiles, ~/.terrain3d/cache; only named here, not created.
     */
    public static File getCacheFolder() {
        return new File(new File(System.getProperty("user.home"), ".terrain3d"), "cache");
    }

    public Node getRootNode() {
        return rootNode;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Ends the renderer: the scene is emptied.
     */
    public void stop() {
        rootNode.detachAllChildren();
    }
}
