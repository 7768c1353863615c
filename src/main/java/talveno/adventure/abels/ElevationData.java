/*
 * Wraps an elevation grid indexed [x][y], with x running east from the bounds' west longitude and
 * y running south from its north edge, at pointsInOneDegree cells per degree. getPoint and
 * getCoordinateAtIndex convert between coordinates and indices, and findHighestPoint searches a
 * square window around a cell. The array is kept by reference, so setElevation and getElevations
 * share it with whoever built this object.
 */
package talveno.adventure.abels;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

public class ElevationData {
    private int[][] elevations;
    private double pointsInOneDegree;
    private GeoRectangle bounds;

    public ElevationData(int[][] elevations,double startLatitude,double startLongitude,double pointsInOneDegree){
        this.elevations = elevations;
        this.pointsInOneDegree = pointsInOneDegree;
        // startLatitude is the north edge; for a 600 by 300 grid at 300 points per degree the
        // bounds span 2 degrees of longitude and 1 of latitude, with the south edge at
        // startLatitude minus 1.
        double height=1d*elevations[0].length/pointsInOneDegree;
        double width = 1d*elevations.length/pointsInOneDegree;
        bounds=new GeoRectangle(startLatitude-height,startLongitude,width,height);
    }

    public ElevationData(int[][] elevations,GeoRectangle bounds,double pointsInOneDegree) {
        this.elevations = elevations;
        this.bounds = bounds;
        this.pointsInOneDegree = pointsInOneDegree;
    }

    public Coordinate getCoordinateAtIndex(int x,int y){
        // Inverse of getPoint: latitude falls from maxY as y grows, longitude rises as x grows.
        return new CoordinateImpl(bounds.getMaxY()-1d*y/pointsInOneDegree,bounds.getLongitude()+1d*x/pointsInOneDegree);
    }

    public int getElevation(Coordinate coordinate){
        XY point = getPoint(coordinate);
        return elevations[point.x][point.y];
    }

    public int[][]getElevations(){
        return elevations;
    }

    public void setElevation(Coordinate coordinate,int elevation){
        XY point = getPoint(coordinate);
        elevations[point.getX()][point.getY()]=elevation;
    }

    public XY getPoint(Coordinate coordinate) {
        if (!bounds.contains(coordinate)){
            throw new IllegalArgumentException("Coordinate "+coordinate+" not in "+bounds);
        }
        // The cast truncates, so each coordinate maps to the cell whose north-west corner is at or
        // before it.
        int x = (int) ((coordinate.getLongitude() - bounds.getLongitude()) * pointsInOneDegree);
        int y = (int) ((bounds.getMaxY() - coordinate.getLatitude()) * pointsInOneDegree);
        return new XY(x,y);
    }

    public XY findHighestPoint(XY startPoint, int searchSize) {
        // Starting at 0 means only positive elevations replace the start point; if none are found,
        // startPoint is returned unchanged, even when it is not legal. On ties the first cell
        // found, lowest i then j, wins.
        int highestElevation = 0;
        XY result=startPoint;
        for (int i=-searchSize;i<=searchSize;i++){
            for (int j = -searchSize; j <= searchSize; j++) {
                int x=startPoint.x+i;
                int y=startPoint.y+j;
                if (!isLegalPoint(x, y)){
                    continue;
                }
                int elevation = elevations[x][y];
                if (elevation>highestElevation){
                    highestElevation=elevation;
                    result=new XY(x,y);
                }
            }
        }
        return result;
    }

    public boolean isLegalPoint(int x,int y){
        if (x<0 || y<0){
            return false;
        }
        // Row 0's length is used for every row, so the grid is assumed rectangular.
        if (x>=elevations.length){
            return false;
        }
        if (y>=elevations[0].length){
            return false;
        }
        return true;
    }

    public boolean isLegalPoint(XY point){
        return isLegalPoint(point.x,point.y);
    }

    /**
     * Unlike getElevation(Coordinate), no bounds check is made; callers check with isLegalPoint
     * first.
     */
    public int getElevation(XY point) {
        return elevations[point.x][point.y];
    }

    public boolean isLegalCoordinate(Coordinate coordinate){
        return bounds.contains(coordinate);
    }

    public GeoRectangle getBounds(){
        return bounds;

    }

    public double getPointsInOneDegree(){
        return pointsInOneDegree;
    }
}
