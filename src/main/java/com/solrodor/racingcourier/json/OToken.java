/*
 * Holds an access token, a refresh token, its lifetime in seconds and the time it was last
 * updated. isExpiredForUpdate compares them with the clock. GrantType and the QUERY constants hold
 * the string values for grant types and query parameter names.
 */
package com.solrodor.racingcourier.json;

public class OToken {
    /**
     * toString gives password, sms and refresh_token, the lower-case texts passed to the
     * constants.
     */
    public enum GrantType{
        PASSWORD("password"),
        SMS("sms"),
        REFRESH("refresh_token");

        private String text;

        private GrantType(String text) {
            this.text = text;
        }


        @Override
        public String toString() {
            return text;
        }
    }

    public static final String QUERY_GRANT_TYPE = "grant_type";
    public static final String QUERY_USERNAME = "username";
    public static final String QUERY_PASSWORD = "password";
    public static final String QUERY_MOBILE = "mobile";
    public static final String QUERY_SMS = "sms";
    /**
     * Its value equals the text of GrantType.REFRESH.
     */
    public static final String QUERY_OLD_TOKEN = "refresh_token";

    public String access_token;
    public String refresh_token;
    public Integer expires_in;

    /**
     * Set to the construction time, so an OToken built with the no-argument constructor counts as
     * just updated.
     */
    public Long token_update_time = System.currentTimeMillis();

    public OToken() {
    }

    public OToken(String access_token, String refresh_token, int expires_in, long token_update_time) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.expires_in = expires_in;
        this.token_update_time = token_update_time;
    }

    /**
     * Returns true when either field is null or -1. Otherwise the lifetime is converted to
     * milliseconds in long arithmetic, which avoids int overflow. For example, with expires_in
     * 7200 the lifetime is 7,200,000 ms and a tenth is 720,000, so the margin is capped at
     * 300,000. The method then returns true once 6,900,000 ms have passed since the update. With
     * expires_in 600 the margin is 60,000, giving 540,000 ms.
     */
    public boolean isExpiredForUpdate() {
        if(token_update_time == null) return true;
        if(token_update_time == -1) return true;
        if (expires_in == null) return true;
        if(expires_in == -1) return true;
        // Refresh early: a tenth of the lifetime, at most five minutes before expiry
        return ((token_update_time + expires_in*1000L - Math.min(5*60*1000L, (expires_in*1000L/10))) < System.currentTimeMillis());
    }
}
