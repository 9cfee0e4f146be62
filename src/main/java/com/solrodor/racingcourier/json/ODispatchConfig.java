/*
 * Serializable dispatch settings holding a directional-dispatch block and a timeout switch.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.List;

/** 派单引擎配置信息*/
public class ODispatchConfig implements Serializable {
    private static final long serialVersionUID = -7771349096059490351L;

    /** 定向派单配置*/
    public DirectionalDispatch directional_dispatch;

    /**
     * Whether directional dispatch is allowed, with past sites and the current site id.
     */
    public static class DirectionalDispatch implements Serializable {
        private static final long serialVersionUID = 7305632626901781172L;

        /** 是否可以定向派单*/
        public boolean enabled;

        /** 历史货站*/
        public List<OPOIInfo> site_histories;

        /** 现站ID*/
        public String current_site_id;
    }

    public TimeoutSwitch timeout_switch;

    public static class TimeoutSwitch implements Serializable {
        private static final long serialVersionUID = 6902159737814658272L;

        public String value;

        public boolean visible;

        /**
         * Only the exact string "on" counts as on; null or any other value is off.
         */
        public boolean isTurnOn() {
            return "on".equals(value);
        }

        /**
         * turnOn and turnOff only change value; visible is untouched.
         */
        public void turnOn() {
            value = "on";
        }

        public void turnOff() {
            value = "off";
        }
    }
}
