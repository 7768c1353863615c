/*
 * Describes a rectangular grid of whole-degree tiles by its starting latitude and longitude and
 * its width and height in tiles, and carries the AbelNamer used with it. When no explicit tile
 * list is supplied, the constructor builds one from the grid. asGeoRectangle turns the same bounds
 * into a GeoRectangle.
 */
package talveno.adventure.abels;

import java.io.File;
import java.io.IOException;

import nu.xom.ParsingException;

import talveno.osm.GeoRectangle;

public class SearchArea {

    private final AbelNamer abelNamer;
    private int[][] elevationBlocks;
    private int startLatitude;
    private int startLongitude;
    private int widthInTiles;
    private int heightInTiles;

    /**
     * Every field, including abelNamer, is assigned before calculateElevationBlocks runs, because
     * that method reads the width, height and start fields. A non-null elevationBlocks array is
     * kept as given and never checked against the grid size.
     */
    public SearchArea(int[][] elevationBlocks, int startLatitude, int startLongitude, int widthInTiles, int heightInTiles, AbelNamer abelNamer) {
        this.elevationBlocks = elevationBlocks;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.widthInTiles = widthInTiles;
        this.heightInTiles = heightInTiles;
        this.abelNamer =  abelNamer;
        if (elevationBlocks == null)
            calculateElevationBlocks();
    }

    public SearchArea(int[][] elevationBlocks, int startLatitude, int startLongitude, int widthInTiles, int heightInTiles, File peakFile) throws ParsingException, IOException {
        this(elevationBlocks, startLatitude, startLongitude, widthInTiles, heightInTiles, new AbelNamer(peakFile));
    }

    /**
     * Fills width*height entries as {longitude, latitude} pairs, with longitude first. x is the
     * outer loop and y the inner one. Longitude rises with x and latitude falls with y. For
     * example, start latitude -33, longitude 150, width 2 and height 2 give {150,-33}, {150,-34},
     * {151,-33}, {151,-34}.
     */
    private void calculateElevationBlocks() {
        this.elevationBlocks = new int[widthInTiles * heightInTiles][2];

        int index = 0;
        for (int x = 0; x < widthInTiles; x++) {
            for (int y = 0; y<heightInTiles; y++) {
                elevationBlocks[index] = new int[] {startLongitude + x, startLatitude - y };
                index++;
            }
        }
    }

    public int[][] getElevationBlocks() {
        return elevationBlocks;
    }

    public int getStartLatitude() {
        return startLatitude;
    }

    public int getStartLongitude() {
        return startLongitude;
    }

    public int getWidthInTiles() {
        return widthInTiles;
    }

    public int getHeightInTiles() {
        return heightInTiles;
    }

    public AbelNamer getAbelNamer() {
        return abelNamer;
    }

    public GeoRectangle asGeoRectangle() {
         // The first argument is the start latitude minus the height. For example, start -33 with
         // height 2 passes -35, while the longitude is passed unchanged.
         return new GeoRectangle(this.startLatitude - this.heightInTiles, this.startLongitude, this.widthInTiles, this.heightInTiles);
    }
}
