/*
 * Mirrors a nested constant record whose value holds a SUPPLIER_TYPE list of per-city supplier
 * entries. getSuppliers reads that list by walking constant, then value, then SUPPLIER_TYPE, and
 * each level is a public field.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OSupplierCompany;

import java.util.List;

public class BSupplierWrapper {

    public Constant constant;

    /**
     * Returns null, not an empty list, when constant or its value is missing, so callers must
     * check for null.
     */
    public List<Supplier> getSuppliers() {
        List<Supplier> supplierList = null;
        if (constant != null) {
            if (constant.value != null) {
                supplierList = constant.value.SUPPLIER_TYPE;
            }
        }
        return supplierList;
    }

    public static class Constant {
        public String key;
        public String description;
        public String uuid;
        public Value value;
    }

    public static class Value {
        public List<Supplier> SUPPLIER_TYPE;
    }

    public static class Supplier {
        public String city;
        public String city_name;
        public List<OSupplierCompany> supplier_companies;
    }
}
