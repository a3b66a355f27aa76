/*
 * Carries one notification's display content and intents between processes as a Parcelable.
 * writeToParcel and the Parcel constructor are a pair that must write and read the same fields in
 * the same order. Each nullable object is preceded by an int that is 1 when present and 0 when
 * absent. Text fields are flattened to String on write, so styling spans in a CharSequence do not
 * survive. showAction and hideAction are not written at all, so they are null after unparcelling.
 */
package com.velvavex.core.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

public class NotificationData implements Parcelable {

    public String packageName;
    public int priority;

    /**
     * Drawable id in the posting app's resources, resolved through a context created for
     * packageName; 0 counts as no icon.
     */
    public int iconRes;
    public Bitmap largeIcon;
    public Bitmap largeIconBig;
    public CharSequence title;
    public CharSequence summary;
    public CharSequence tickerText;
    public long when;
    public long postTime;
    public boolean onGoing;

    /**
     * True for the no-argument constructor; the Parcel constructor overwrites it with the written
     * value.
     */
    public boolean clearable = true;

    public RemoteViews contentView;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    /**
     * Raw notification flags; NotificationUtils.isOngoing tests FLAG_FOREGROUND_SERVICE here
     * rather than reading onGoing.
     */
    public int flags;

    public Runnable showAction;
    public Runnable hideAction;

    /**
     * Selects the tw_notification_row layout in NotificationRenderer and skips its row height
     * adjustment on Android N and later.
     */
    public boolean useTwLayout;

    public NotificationData() {
    }

    public NotificationData(Parcel in) {
        packageName = in.readString();
        iconRes = in.readInt();
        // Each flag check mirrors a null check in writeToParcel; reading a field without its flag,
        // or out of order, would shift every later read.
        if (in.readInt() == 1) {
            largeIcon = Bitmap.CREATOR.createFromParcel(in);
        }
        if (in.readInt() == 1) {
            largeIconBig = Bitmap.CREATOR.createFromParcel(in);
        }
        if (in.readInt() == 1) {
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
        onGoing = in.readInt() == 1;
        clearable = in.readInt() == 1;
        priority = in.readInt();
        flags = in.readInt();

        if (in.readInt() == 1) {
            contentIntent = PendingIntent.CREATOR.createFromParcel(in);
        }
        if (in.readInt() == 1) {
            deleteIntent = PendingIntent.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            contentView = RemoteViews.CREATOR.createFromParcel(in);
        }
        useTwLayout = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(iconRes);
        if (largeIcon != null) {
            dest.writeInt(1);
            largeIcon.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (largeIconBig != null) {
            dest.writeInt(1);
            largeIconBig.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (title != null) {
            dest.writeInt(1);
            dest.writeString(title.toString());
        } else {
            dest.writeInt(0);
        }
        if (summary != null) {
            dest.writeInt(1);
            dest.writeString(summary.toString());
        } else {
            dest.writeInt(0);
        }
        if (tickerText != null) {
            dest.writeInt(1);
            dest.writeString(tickerText.toString());
        } else {
            dest.writeInt(0);
        }
        dest.writeLong(when);
        dest.writeLong(postTime);
        dest.writeInt(onGoing ? 1 : 0);
        dest.writeInt(clearable ? 1 : 0);
        dest.writeInt(priority);
        dest.writeInt(this.flags);
        if (contentIntent != null) {
            dest.writeInt(1);
            contentIntent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (deleteIntent != null) {
            dest.writeInt(1);
            deleteIntent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (contentView != null) {
            dest.writeInt(1);
            contentView.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(useTwLayout ? 1 : 0);
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    /**
     * Omits flags, useTwLayout and the show and hide actions.
     */
    @Override
    public String toString() {
        return "{" +
                "mPackage: " + packageName +
                ", mPriority: " + priority +
                ", mIconRes: " + iconRes +
                ", mLargeIcon: " + largeIcon +
                ", mLargeIconBig: " + largeIconBig +
                ", mTitle: " + title +
                ", mSummary: " + summary +
                ", mTickerText: " + tickerText +
                ", mWhen: " + when +
                ", mPostTime: " + postTime +
                ", mOnGoing: " + onGoing +
                ", mClearable: " + clearable +
                ", mContentView: " + contentView +
                ", mContentIntent: " + contentIntent +
                ", mDeleteIntent: " + deleteIntent +
                "}";
    }
}
