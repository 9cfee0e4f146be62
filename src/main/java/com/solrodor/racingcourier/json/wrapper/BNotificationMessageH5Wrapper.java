/*
 * Plain holder of a timestamp, a Boolean pop-up flag, a checksum and content, all of which may be
 * null.
 */
package com.solrodor.racingcourier.json.wrapper;

import java.util.Date;

public class BNotificationMessageH5Wrapper {
    public Date timestamp;
    public Boolean need_pop;
    public String checksum;
    public String content;
}
