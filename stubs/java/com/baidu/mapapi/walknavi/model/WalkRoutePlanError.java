/*
 * Stand-in for the Baidu walknavi SDK's WalkRoutePlanError.
 */
package com.baidu.mapapi.walknavi.model;

public enum WalkRoutePlanError {
    /** The engine is not initialised or the launch parameters lack a point. */
    PARSE_FAIL
}
