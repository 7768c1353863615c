/*
 * Holds one found peak: coordinate, elevation, prominence, name, grid point and area. All are
 * fixed at construction except prominence, which can be replaced later through setProminence.
 */
package talveno.adventure.abels;

import talveno.osm.Coordinate;

public class Abel {
    private Coordinate coordinate;
    private int elevation;
    private int prominence;
    private String name;
    private XY point;
    private int area;

    public Abel(Coordinate coordinate, int elevation, String name, int prominence,
                XY point, int area) {
        this.coordinate = coordinate;
        this.elevation = elevation;
        this.name = name;
        this.prominence = prominence;
        this.point = point;
        this.area = area;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public int getElevation() {
        return elevation;
    }

    public XY getPoint() {
        return point;
    }

    public int getProminence() {
        return prominence;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Gives coordinate, elevation, name and prominence separated by commas, leaving out point
        // and area.
        return coordinate.toString() + "," + elevation + "," + name + "," + prominence;
    }

    public void setProminence(int prominence) {
        this.prominence = prominence;
    }

    public int getArea() {
        return area;
    }
}
