/*
 * Stand-in for the Firebase Instance ID class that z.java creates from a parcel: it carries the
 * binder that was read, and writes it back.
 */
package com.google.firebase.iid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

final class y implements Parcelable {
    public static final Parcelable.Creator CREATOR = new z();
    private final IBinder binder;

    y(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(binder);
    }
}
