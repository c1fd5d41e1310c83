/*
 * Carries one event value from HanhongDeviceHelper together with any number of arguments, and can
 * cross a Parcel. The event is written as a Serializable enum and the arguments as a generic
 * object array, and the Parcel constructor reads them back in the same order.
 */
package com.norlevo.childhealth.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlevo.childhealth.core.HanhongDeviceHelper;

public class DeviceEvent implements Parcelable {

    public HanhongDeviceHelper.DEVICE_HELPER_EVENT event;

    public Object[] args;

    public DeviceEvent(
        HanhongDeviceHelper.DEVICE_HELPER_EVENT event,
        Object... args
    ) {
        this.event = event;
        this.args = args;
    }

    /**
     * Reads in the order writeToParcel writes: event first, then args. Array elements are resolved
     * with this class's class loader.
     */
    protected DeviceEvent(Parcel in) {
        event = (HanhongDeviceHelper.DEVICE_HELPER_EVENT) in.readSerializable();
        args = in.readArray(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(event);
        // Each element of args must be a type that Parcel.writeArray can marshal, or writing
        // throws at run time.
        parcel.writeArray(args);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceEvent> CREATOR =
        new Creator<DeviceEvent>() {
            @Override
            public DeviceEvent createFromParcel(Parcel in) {
                return new DeviceEvent(in);
            }

            @Override
            public DeviceEvent[] newArray(int size) {
                return new DeviceEvent[size];
            }
        };
}
