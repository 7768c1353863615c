/*
 * Keeps node elevations in an H2 MVStore map named elevationData, in the file elevationDatabase.h2
 * under the given directory. Each method opens the store, works on the map and closes it again.
 * Reads copy the map into a HashMap so the result stays usable after close, and saves overwrite
 * any existing value for the same node ID.
 */
package talveno.adventure.elevation;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

import talveno.osm.elevation.ElevationData;

class H2ElevationStorage {

    private String databaseFilename;

    public H2ElevationStorage(File storageDirectory) {
        databaseFilename = new File(storageDirectory, "elevationDatabase.h2").getAbsolutePath();
    }

    public Map<String, Integer> getElevationData() {
        MVStore store = MVStore.open(databaseFilename);
        MVMap<String, Integer> map = store.openMap("elevationData");
        Map<String, Integer> result = new HashMap<>(map);
        store.close();
        return result;
    }

    public void saveElevationData(Collection<ElevationData> elevationDataValues) {
        MVStore store = MVStore.open(databaseFilename);
        MVMap<String, Integer> map = store.openMap("elevationData");
        for (ElevationData elevationData : elevationDataValues) {
            map.put(elevationData.getNodeID(), elevationData.getElevation());
        }
        store.close();
    }


}
