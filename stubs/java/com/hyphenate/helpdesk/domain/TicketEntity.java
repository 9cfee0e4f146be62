/*
 * Stand-in for the Hyphenate customer-service SDK's TicketEntity (com.hyphenate.helpdesk.domain): one
 * kept ticket as TicketManager's JSON gives it (read with Gson); Parcelable, as the app passes it on
 * in a Bundle.
 */
package com.hyphenate.helpdesk.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class TicketEntity implements Parcelable {
    private long id;
    private String subject;
    private String content;
    /** ISO-8601, e.g. 2024-05-01T08:30:00.000Z */
    private String created_at;

    protected TicketEntity(Parcel in) {
        id = in.readLong();
        subject = in.readString();
        content = in.readString();
        created_at = in.readString();
    }

    public String getSubject() {
        return subject;
    }

    public String getCreated_at() {
        return created_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(subject);
        dest.writeString(content);
        dest.writeString(created_at);
    }

    public static final Creator<TicketEntity> CREATOR = new Creator<TicketEntity>() {
        @Override
        public TicketEntity createFromParcel(Parcel in) {
            return new TicketEntity(in);
        }

        @Override
        public TicketEntity[] newArray(int size) {
            return new TicketEntity[size];
        }
    };
}
