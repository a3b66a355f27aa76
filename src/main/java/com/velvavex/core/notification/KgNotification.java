/*
 * Holds one notification's display data, flags and actions as public fields, and flattens them
 * into an Android Parcel so they can be sent between processes. The Parcel constructor reads the
 * fields in exactly the order that writeToParcel writes them. Each nullable object field is
 * preceded by an int flag: 1 means present, 0 means absent. Changing either method means changing
 * the other the same way. CREATOR rebuilds instances through that constructor, and the two
 * Runnable fields are never written, so a copy read from a Parcel always has them null.
 */
package com.velvavex.core.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

public class KgNotification implements Parcelable {
    public String packageName;
    public int priority;
    public int badgeCount;
    public int iconRes;
    public Bitmap largeIcon;
    public Bitmap largeIconBig;
    public CharSequence title;
    public CharSequence summary;
    public CharSequence tickerText;
    public long when;
    public long postTime;
    public boolean onGoing;
    public boolean sticky;
    /**
     * Starts true only for instances built with the no-arg constructor; the Parcel constructor
     * overwrites it with the stored flag.
     */
    public boolean clearable = true;

    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    public RemoteViews contentView;

    /**
     * Neither callback is written to the Parcel, so they exist only on the instance that set them.
     */
    public Runnable dismissAction;
    public Runnable showAction;

    public KgNotification() {}

    /**
     * Every read here must match a write in writeToParcel, step for step; one int too few or too
     * many shifts every later field. For example, with no large icons the data begins packageName,
     * iconRes, 0, 0, and then the title flag.
     */
    public KgNotification(Parcel in) {
        packageName = in.readString();
        iconRes = in.readInt();

        if (in.readInt() == 1) {
            largeIcon = Bitmap.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            largeIconBig = Bitmap.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            // Comes back as a plain String because writeToParcel stored the CharSequence through
            // toString, so any text styling is lost.
            title = in.readString();
        }

        if (in.readInt() == 1) {
            summary = in.readString();
        }

        if (in.readInt() == 1) {
            tickerText = in.readString();
        }

        when = in.readLong();
        postTime = in.readLong();
        // Booleans travel as ints, with 1 meaning true; any other value reads as false.
        onGoing = in.readInt() == 1;
        clearable = in.readInt() == 1;
        priority = in.readInt();
        badgeCount = in.readInt();

        if (in.readInt() == 1) {
            contentIntent = PendingIntent.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            deleteIntent = PendingIntent.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            contentView = RemoteViews.CREATOR.createFromParcel(in);
        }

        sticky = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Bitmap, PendingIntent and RemoteViews fields are written by their own writeToParcel
        // after the presence flag, and the constructor reads each back through the matching
        // CREATOR.
        out.writeString(packageName);
        out.writeInt(iconRes);

        if (largeIcon != null) {
            out.writeInt(1);
            largeIcon.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }

        if (largeIconBig != null) {
            out.writeInt(1);
            largeIconBig.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }

        if (title != null) {
            out.writeInt(1);
            out.writeString(title.toString());
        } else {
            out.writeInt(0);
        }

        if (summary != null) {
            out.writeInt(1);
            out.writeString(summary.toString());
        } else {
            out.writeInt(0);
        }

        if (tickerText != null) {
            out.writeInt(1);
            out.writeString(tickerText.toString());
        } else {
            out.writeInt(0);
        }

        out.writeLong(when);
        out.writeLong(postTime);
        out.writeInt(onGoing ? 1 : 0);
        out.writeInt(clearable ? 1 : 0);
        out.writeInt(priority);
        out.writeInt(badgeCount);

        if (contentIntent != null) {
            out.writeInt(1);
            contentIntent.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }

        if (deleteIntent != null) {
            out.writeInt(1);
            deleteIntent.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }

        if (contentView != null) {
            out.writeInt(1);
            contentView.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }

        out.writeInt(sticky ? 1 : 0);
    }

    @Override
    public String toString() {
        // badgeCount, sticky and the two Runnable fields are left out of this text.
        return "{"
                + "mPackage: " + packageName
                + ", mPriority: " + priority
                + ", mIconRes: " + iconRes
                + ", mLargeIcon: " + largeIcon
                + ", mLargeIconBig: " + largeIconBig
                + ", mTitle: " + title
                + ", mSummary: " + summary
                + ", mTickerText: " + tickerText
                + ", mWhen: " + when
                + ", mPostTime: " + postTime
                + ", mOnGoing: " + onGoing
                + ", mClearable: " + clearable
                + ", mContentView: " + contentView
                + ", mContentIntent: " + contentIntent
                + ", mDeleteIntent: " + deleteIntent
                + "}";
    }

    /**
     * Parcelable requires this static field, which Parcel readers use to rebuild objects; newArray
     * only allocates an empty array.
     */
    public static final Parcelable.Creator<KgNotification> CREATOR
            = new Parcelable.Creator<KgNotification>() {
        public KgNotification createFromParcel(Parcel in) {
            return new KgNotification(in);
        }

        public KgNotification[] newArray(int size) {
            return new KgNotification[size];
        }
    };
}
