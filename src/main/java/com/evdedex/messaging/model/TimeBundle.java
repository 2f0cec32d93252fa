/*
 * Splits a millisecond duration into whole days, hours and minutes and carries those three values
 * through a Parcel; any leftover seconds are dropped.
 */
package com.evdedex.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A time to respond split into days, hours and minutes, sent to the UI in a broadcast.
 */
public class TimeBundle implements Parcelable {

    public final long diffDays;
    public final long diffHours;
    public final long diffMinutes;

    public TimeBundle(long ttrMillis) {
        // For example, 93,784,000 ms is 1,563 minutes, which gives 3 minutes, 2 hours (26 % 24)
        // and 1 day; Java division truncates toward zero, so negative input gives parts that are
        // zero or negative.
        long totalMinutes = ttrMillis / (60 * 1000);
        diffMinutes = totalMinutes % 60;
        diffHours = (totalMinutes / 60) % 24;
        diffDays = totalMinutes / (60 * 24);
    }

    /**
     * This must read days, hours and minutes in the same order writeToParcel writes them; changing
     * one order without the other swaps the fields.
     */
    protected TimeBundle(Parcel in) {
        diffDays = in.readLong();
        diffHours = in.readLong();
        diffMinutes = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(diffDays);
        dest.writeLong(diffHours);
        dest.writeLong(diffMinutes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimeBundle> CREATOR = new Creator<TimeBundle>() {
        @Override
        public TimeBundle createFromParcel(Parcel in) {
            return new TimeBundle(in);
        }

        @Override
        public TimeBundle[] newArray(int size) {
            return new TimeBundle[size];
        }
    };
}
