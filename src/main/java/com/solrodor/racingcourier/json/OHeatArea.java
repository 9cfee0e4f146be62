/*
 * Heat area described by a shape name, a top-left OCoordinate, a radius and a two-dimensional
 * Integer grid.
 */
package com.solrodor.racingcourier.json;

public class OHeatArea {
    public String shape;
    public OCoordinate top_left;
    public Integer radius;
    public Integer[][] data;


}
