/*
 * Serializable result of submitting a dispatch: trip group id, product type, quote price, fare,
 * distances and request source. Two null-tolerant checks read the group id and the source.
 */
package com.solrodor.racingcourier.json;

import android.text.TextUtils;

import java.io.Serializable;

/** 派单引擎，报单接口返回数据*/
public class ODispatchSummary implements Serializable {

    private static final long serialVersionUID = -1123697866210353006L;

    /** 任务组UUID*/
    public String trip_group_uuid;

    /** 产品类型*/
    public String product_type;

    /** 运费*/
    public Double total_quote_price;

    /** 顺丰批价-运费信息*/
    public class ODispatchSummaryFare implements Serializable {

        private static final long serialVersionUID = 611780454818282059L;

        /**
         * 总费用
         */
        public Double total;

    }

    /** 顺丰批价*/
    public ODispatchSummaryFare fare;

    /** 跑腿到起送点里程*/
    public Float to_pick_distance;

    /** 总配送里程*/
    public Float total_drop_off_distance;

    /** 多点增加的里程*/
    public Float increased_distance;

    /**
     * True when trip_group_uuid is null or empty.
     */
    public boolean isTripGroupUuidEmpty() {
        return TextUtils.isEmpty(trip_group_uuid);
    }

    public ORequest.RequestSourceType request_source;

    /**
     * True only when request_source is DW_API; a null source gives false.
     */
    public boolean isFromDw() {
        return ORequest.RequestSourceType.DW_API == request_source;
    }
}
