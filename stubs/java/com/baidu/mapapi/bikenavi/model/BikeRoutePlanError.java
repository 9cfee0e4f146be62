/*
 * Stand-in for the Baidu bikenavi SDK's BikeRoutePlanError.
 */
package com.baidu.mapapi.bikenavi.model;

public enum BikeRoutePlanError {
    /** The engine is not initialised or the launch parameters lack a point. */
    PARSE_FAIL
}
