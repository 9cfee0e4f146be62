/*
 * Models a delivery request: its status, payment and source enums, quote, vehicle, driver,
 * locations, packages, attributes and events. The helper methods only read fields.
 * getGroupedPackages and hasTrackingNumbers walk the packages list, and getAttrValue looks up the
 * attributes map. getPayTypeName turns a pay type into a label taken from an Android string array.
 * Each enum returns its constant name from toString.
 */
package com.solrodor.racingcourier.json;

import android.content.Context;
import android.text.TextUtils;

import com.solrodor.racingcourier.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ORequest implements Serializable {
    private static final long serialVersionUID = 3809731157618197541L;
    public enum RequestStatusType {
        INIT("INIT"),
        PAYING("PAYING"),
        WAIT_HAND_OVER("WAIT_HAND_OVER"),
        DELIVERING("DELIVERING"),
        CANCELED("CANCELED"),
        IGNORED("IGNORED"),
        FINISHED("FINISHED");

        private String text;

        private RequestStatusType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum RequestPayType {
        FREIGHT_PREPAID("FREIGHT_PREPAID"),
        FREIGHT_COLLECT("FREIGHT_COLLECT"),
        FREIGHT_MONTHLY("FREIGHT_MONTHLY"),
        FREIGHT_DELAYED("FREIGHT_DELAYED");

        private String text;

        private RequestPayType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum RequestSourceType {
        B_WEB("B_WEB"),
        B_WX_APP("B_WX_APP"),
        C_WX_APP("C_WX_APP"),
        CX_API("CX_API"),
        DW_API("DW_API");

        private String text;

        private RequestSourceType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Key strings for the attributes map, which getAttrValue reads.
     */
    public static final String ATTRIBUTES_FIELD_DESC = "description";

    public static final String ATTR_DIRECTED_CODE = "directed_code";
    public static final String ATTR_DIRECTED_MESSAGE = "directed_message";


    public String uuid;
    public String request_num;
    public String type;
    /**
     * Read by hasPaid. It is a primitive, so it is false when no value is set.
     */
    public boolean payed;
    public RequestPayType pay_type;
    public RequestSourceType request_source;
    public Map<String, String> attributes;
    public OQuote quote;
    public RequestStatusType status;
    public OVehicle vehicle;
    public ODriver driver;
    public OLocation source;
    public OLocation target;
    public List<OPackage> packages;
    public OLocation location;
    public List<ORequestEvent> events;
    public String product_type;
    public String checksum;

    /**
     * Buckets the packages by their type string and keeps each bucket in list order. For example,
     * packages typed A, B, A give {A: [first, third], B: [second]}. A package whose type is null
     * goes under a null key, since HashMap allows one. When packages is null or empty, the result
     * is a new empty map, never null.
     */
    public Map<String, List<OPackage>> getGroupedPackages() {
        Map<String, List<OPackage>> groupedPackages = new HashMap<>();

        if (packages != null && !packages.isEmpty()) {
            List<OPackage> packageList;
            for (OPackage oPackage : packages) {
                packageList = groupedPackages.get(oPackage.type);
                if (packageList == null) {
                    packageList = new ArrayList<>();
                    groupedPackages.put(oPackage.type, packageList);
                }
                packageList.add(oPackage);
            }
        }

        return groupedPackages;
    }

    /**
     * Compares by identity; a null pay_type gives false.
     */
    public boolean isPrepaid(){
        return RequestPayType.FREIGHT_PREPAID == pay_type;
    }

    public boolean hasPaid(){
        return payed;
    }

    /**
     * A null request_source gives false.
     */
    public boolean isFromDw(){
        return RequestSourceType.DW_API ==request_source;
    }

    /**
     * Returns an empty string when attributes is null or the key is absent. If the key is present
     * but mapped to null, the result is null.
     */
    public String getAttrValue(String key) {
        if (attributes != null) {
            if (attributes.containsKey(key)) {
                return attributes.get(key);
            }
        }

        return "";
    }

    /**
     * Stops at the first package whose tracking number is neither null nor empty, as
     * TextUtils.isEmpty judges. With no packages, the result is false.
     */
    public boolean hasTrackingNumbers() {
        boolean hasTrackingNumber = false;
        if (packages != null && !packages.isEmpty()) {
            for (OPackage oPackage : packages) {
                if (!TextUtils.isEmpty(oPackage.tracking_number)) {
                    hasTrackingNumber = true;
                    break;
                }
            }
        }

        return hasTrackingNumber;
    }

    /**
     * Uses the payType argument, not this request's pay_type field. A null argument throws
     * NullPointerException at the switch.
     */
    public String getPayTypeName(Context context, RequestPayType payType) {
        String payTypeName;
        // The string array needs at least three entries, since indexes 0, 1 and 2 are read.
        List<String> payTypeList = Arrays.asList(context.getResources().getStringArray(R.array.trip_pay_type));
        switch (payType) {
            case FREIGHT_COLLECT:
                payTypeName=payTypeList.get(1);
                break;
            case FREIGHT_MONTHLY:
                payTypeName=payTypeList.get(2);
                break;
            // FREIGHT_DELAYED and any other unlisted value fall through to the prepaid label at
            // index 0.
            default:
            case FREIGHT_PREPAID:
                payTypeName=payTypeList.get(0);
                break;
        }
        return payTypeName;
    }
}
