/*
 * Groups a list of OPackage entries with the time the list was last updated.
 */
package com.solrodor.racingcourier.json;

import java.util.Date;
import java.util.List;

public class OLuggage {
    public List<OPackage> packages;
    public Date update_at;
}
