/*
 * Holds one Ugc table row as public fields and can be passed between Android components through
 * Parcelable, with the fields written and read in one fixed order. Two models are equal when their
 * barcodes are equal, which matches the one-row-per-barcode rule that addUgc keeps.
 */
package com.cyrarex.kaka.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 这个类是提供数据库更新和和使用类。
 */
public class UgcModel implements Parcelable {
	public UgcModel() {
		
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other scrambles the values.
	 */
	private UgcModel(Parcel in) {
		state = in.readInt();
		Id = in.readInt();
		barCode = in.readString();
		uploadTime = in.readLong();
		urlPic = in.readString();
		uploader = in.readString();
		uploadPrice = in.readFloat();
		comment = in.readString();
	}
    
    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel starts again at 0.
     */
    public int retryCount = 0;
    //ugc状态
    public int state;
    
    //数据库中的id
    public int Id;
    
    //barcode
    public String barCode;
    
    //上传时间
    public long uploadTime;
    
    //web server can find it
    public String urlPic;
    
    //上传者
    public String uploader;
    
    //上传时的价格信息
    public float uploadPrice;
    
    //上传的备注信息
    public String comment;
    
	@Override
	public boolean equals(Object o) {
		// Identity is the barcode alone, so state, id and every other field are ignored. barCode
		// must be non-null on this object, or the call throws NullPointerException.
		if(o == null || !(o instanceof UgcModel)) {
			return false;
		}
		UgcModel u = (UgcModel)o;
		return barCode.equals(u.barCode);
	}
	/**
	 * Uses the same barcode as equals, which keeps the two consistent in hash-based collections.
	 */
	@Override
	public int hashCode() {
		return barCode.hashCode();
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state);
		dest.writeInt(Id);
		dest.writeString(barCode);
		dest.writeLong(uploadTime);
		dest.writeString(urlPic);
		dest.writeString(uploader);
		dest.writeFloat(uploadPrice);
		dest.writeString(comment);
	}
	
	public static final Parcelable.Creator<UgcModel> CREATOR = new Parcelable.Creator<UgcModel>() {
        public UgcModel createFromParcel(Parcel in) {
            return new UgcModel(in);
        }

        public UgcModel[] newArray(int size) {
            return new UgcModel[size];
        }
	};
}
