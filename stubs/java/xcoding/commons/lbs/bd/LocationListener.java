// Stand-in for the xcoding.commons framework's Baidu LocationListener: what LocationManager gives
// a fix (onChanged) or a failed result (onError, see BDLocation.getLocType).
package xcoding.commons.lbs.bd;

import com.baidu.location.BDLocation;

public interface LocationListener {
    void onChanged(BDLocation location);

    void onError(BDLocation location);
}
