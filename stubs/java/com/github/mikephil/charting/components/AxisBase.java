/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components): the axis handed
 * to a value formatter; the app uses it as a type only.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase {
}
