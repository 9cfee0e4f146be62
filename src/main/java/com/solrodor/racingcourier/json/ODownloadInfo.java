/*
 * Plain record of one download: id, checksum, start time and flags.
 */
package com.solrodor.racingcourier.json;

public class ODownloadInfo {
    public long downloadId;
    public String md5;
    public long beginTime;
    public boolean isForce;
    public boolean alreadyNotify;//是否已经提示手机快下载完了
}
