/*
 * Serializable holder for open-API signing fields, a licence key, an order number and the related
 * ODriver; it has no logic.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OCRSignResponse implements Serializable {

    public String open_api_app_id;

    public String open_api_app_version;

    public String open_api_nonce;

    public String open_api_sign;

    public String open_api_user_id;

    public String keyLicence;

    public String order_no;

    public ODriver driver;
}
