/*
 * Holds two OInvitationEarning values side by side, one for driver and one for merchant.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OInvitationEarning;

public class BInvitationEarningWrapper {
    public OInvitationEarning report_of_driver;
    public OInvitationEarning report_of_merchant;
}
