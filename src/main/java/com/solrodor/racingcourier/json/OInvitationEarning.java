/*
 * Holds an invitation earnings record: identifiers, a meta block taken from OReportWeekly, and a
 * Data block. Data holds current and potential earnings and a list of merchant messages with name,
 * mobile and amount. The nested classes are Serializable, which Java serialization of the outer
 * object requires.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.List;

public class OInvitationEarning implements Serializable {
    private static final long serialVersionUID = -2985385199991158785L;
    public String uuid;
    public String type;
    public String region;
    /**
     * Reuses OReportWeekly.Meta, so changing that class changes this record's shape too.
     */
    public OReportWeekly.Meta meta;
    public Data data;

    public static class Data implements Serializable {
        private static final long serialVersionUID = 9149609163171473303L;
        public Float current_earnings;
        public Float potential_earnings;
        public List<MerchantMessage> merchant_messages;
    }

    public static class MerchantMessage implements Serializable {
        private static final long serialVersionUID = -3730478738025151698L;
        public String name;
        public String mobile;
        public Float money;
    }
}
