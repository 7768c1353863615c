/*
 * Builds one elevation grid covering a search area from SRTM tiles and repairs missing samples.
 * getElevations gives each whole-degree block from the search area a square of tileWidth cells,
 * placed eastward from the area's start longitude and southward from its start latitude, filling
 * it from the cached tile or, when stepSize exceeds 1, from the highest sample in each stepSize
 * square. Blocks with no continent are left as zeros. removeGlitches returns a new grid in which
 * -32768 and -1 samples are replaced by the average of valid neighbours.
 */
package talveno.adventure.abels;

import talveno.osm.elevationsrtm.ElevationBlock;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.SRTMContinents;
import talveno.osm.elevationsrtm.TilePoint;

public class ElevationArrayCreator {

    private final ElevationServiceSRTM elevationService;
    private FileSRTMCache fileSRTMCache;
    private SRTMContinents srtmContinents;

    public ElevationArrayCreator(ElevationServiceSRTM elevationService,FileSRTMCache fileSRTMCache,SRTMContinents srtmContinents){
        this.fileSRTMCache=fileSRTMCache;
        this.elevationService=elevationService;
        this.srtmContinents = srtmContinents;
    }

    public int[][] getElevations(SearchArea searchArea, int normalTileWidth, int stepSize){
        // Integer division, so a 1200-sample tile at stepSize 4 gives 300 cells per block, each
        // covering a 4 by 4 square of source samples.
        int tileWidth = normalTileWidth/stepSize;
        // First index is x (longitude), second is y (latitude); both dimensions are cells per
        // block times the area's block count.
        int[][] elevations = new int[tileWidth* searchArea.getWidthInTiles()][tileWidth* searchArea.getHeightInTiles()];

        for (int[] coordinates : searchArea.getElevationBlocks()) {

            int latitude=coordinates[1];
            int longitude=coordinates[0];
            // A negative offset means the block lies west of, or, for startY, north of the area's
            // start and would index outside the grid. Example: start longitude 146, block 148,
            // tileWidth 300 gives startX 600.
            int startX = (longitude - searchArea.getStartLongitude()) * tileWidth;
            if (startX < 0) {
                throw new IllegalStateException("startX=" + startX + " longitude=" + longitude + " searchArea=" + searchArea.asGeoRectangle());
            }
            int startY = (searchArea.getStartLatitude() - latitude) * tileWidth;
            if (startY < 0) {
                throw new IllegalStateException("startY=" + startY + " latitude=" + latitude + " searchArea=" + searchArea.asGeoRectangle());
            }
            TilePoint tilePoint = new TilePoint(latitude,longitude);
            // Blocks with no continent are skipped, leaving their cells at the array default of 0.
            if(srtmContinents.getContinent(tilePoint)!=null) {
                ElevationBlock elevationBlock = fileSRTMCache.get(tilePoint);
                if (elevationBlock==null){
                    throw new IllegalStateException("Missing tile "+tilePoint);
                }
                for (int x = 0; x < tileWidth; x++) {
                    for (int y = 0; y < tileWidth; y++) {
                        int xx = startX + x;
                        int yy = startY + y;
                        // With stepSize 4, cell x = 2 reads source columns 8 to 11.
                        int elevationValue = stepSize==1 ? elevationBlock.getElevationAtIndex(x,y) : findHighestElevation(elevationBlock, x *stepSize, y *stepSize,stepSize);
                        elevations[xx][yy] = elevationValue;
                    }
                }
            }
        }
        return elevations;
    }

    private static int findHighestElevation(ElevationBlock elevationBlock, int x, int y,int size) {
        // Starting at -1 means a square whose samples are all below -1, such as -32768, yields -1,
        // which removeGlitches later repairs.
        int result=-1;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                int elevation = elevationBlock.getElevationAtIndex(x+i, y+j);
                result=Math.max(result,elevation);
            }

        }
        return result;
    }

    public int[][] removeGlitches(int[][] elevations) {
        int[][]result=new int[elevations.length][elevations[0].length];
        for (int x = 0; x < elevations.length; x++) {
            for (int y = 0; y < elevations[0].length; y++) {
                int value = elevations[x][y];
                // These two values are the markers for missing data, including the -1 from
                // findHighestElevation.
                if (value == -32768 || value == -1) {
                    value = fixValue(elevations ,x, y);
                }
                result[x][y]=value;
            }
        }
        return result;
    }

    /**
     * Reads the original grid rather than the result, so repaired cells never feed later repairs;
     * the centre cell is negative and so excluded. The average truncates: neighbours 100 and 101
     * give 100, and no valid neighbour gives 0.
     */
    private int fixValue(int[][] elevations,int x, int y) {
        int total = 0;
        int count = 0;
        for (int xx = x - 1; xx <= x + 1; xx++) {
            for (int yy = y - 1; yy <= y + 1; yy++) {
                if (xx < 0 || xx >= elevations.length) {
                    continue;
                }
                if (yy < 0 || yy >= elevations[0].length) {
                    continue;
                }

                int nextValue = elevations[xx][yy];
                if (nextValue < 0) {
                    continue;
                }
                total += nextValue;
                count++;
            }
        }
        if (count == 0) {
            return 0;
        } else {
            return total / count;
        }
    }
}
