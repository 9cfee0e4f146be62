/*
 * Supplier company record holding four public string fields.
 */
package com.solrodor.racingcourier.json;

public class OSupplierCompany {
    public String corpCode;
    public String lifnr;
    public String supplier_name;
    public String company_name;

}
