/*
 * A parcelable data object for one subscription entry, holding a registration type, a name, a
 * subscribed flag and a result code, written to and read from a Parcel in a fixed order. Two
 * nested enums map between short strings and constants, and each returns null for any string it
 * does not know.
 */
package android.taobao.agoo.client.DO;

import android.os.Parcel;
import android.os.Parcelable;
import android.taobao.common.i.IMTOPDataObject;
import android.text.TextUtils;

public class Subscibe implements Parcelable, IMTOPDataObject {
    private String regType;

    private String name;

    private boolean subscribe;

    private String resultCode;

    public String getRegType() {
        return regType;
    }

    public void setRegType(String regType) {
        this.regType = regType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getSubscribe() {
        return this.subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in the order regType, name, subscribe, resultCode, and createFromParcel
        // reads them back in that same order, so adding or moving a field means changing both
        // methods together.
        dest.writeString(this.regType);
        dest.writeString(this.name);
        // The boolean travels as one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (this.subscribe ? 1 : 0));
        dest.writeString(this.resultCode);
    }

    public static final Creator<Subscibe> CREATOR = new Creator<Subscibe>() {
        public Subscibe createFromParcel(Parcel source) {
            Subscibe sub = new Subscibe();
            sub.regType = source.readString();
            sub.name = source.readString();
            // Any positive byte reads back as true, so the 1 written above becomes true and 0
            // becomes false.
            sub.subscribe = source.readByte() > 0 ? true : false;
            sub.resultCode = source.readString();
            return sub;
        }

        public Subscibe[] newArray(int size) {
            return new Subscibe[size];
        }
    };

    @Override
    public String toString() {
        return "regType:" + regType + "--name:" + name + "--subscribe:" + subscribe + "--resultCode:" + resultCode;
    }

    public static enum SUBSCRIBE_TYPE {
        ALL("all"), SUBSCRIBED("subscribed");

        

        private String mType;

        private SUBSCRIBE_TYPE(String type) {
            this.mType = type;
        }

        public String toString() {
            return this.mType;
        }

        /**
         * Matches the exact string, so "all" gives ALL and "subscribed" gives SUBSCRIBED; any
         * other value, null included, yields null, which callers must handle.
         */
        public static SUBSCRIBE_TYPE getType(String type) {
            SUBSCRIBE_TYPE ret = null;
            if (TextUtils.equals(type, ALL.toString())) {
                ret = ALL;
            } else if (TextUtils.equals(type, SUBSCRIBED.toString())) {
                ret = SUBSCRIBED;
            }
            return ret;
        }
    }

    /**
     * the subscribe status
     * OPEN-- means opened
     * CLOSE-- means closed
     */
    public static enum SUBSCRIBE_STATUS {
        CLOSE("1"), OPEN("2"), INTERVAL("3");

        private String mStatus;

        private SUBSCRIBE_STATUS(String status) {
            this.mStatus = status;
        }

        public String toString() {
            return this.mStatus;
        }

        /**
         * Looks up by code string: "1" gives CLOSE, "2" gives OPEN and "3" gives INTERVAL; unknown
         * codes and null return null.
         */
        public static SUBSCRIBE_STATUS getStatus(String status) {
            SUBSCRIBE_STATUS ret = null;
            if (TextUtils.equals(status, OPEN.toString())) {
                ret = OPEN;
            } else if (TextUtils.equals(status, CLOSE.toString())) {
                ret = CLOSE;
            } else if (TextUtils.equals(status, INTERVAL.toString())) {
                ret = INTERVAL;
            }
            return ret;
        }
    }
}
