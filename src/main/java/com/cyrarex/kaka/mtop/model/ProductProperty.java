/*
 * Holds one name and value of a product's properties card and carries it between Android
 * components as a Parcel, or through Java serialization.
 */
package com.cyrarex.kaka.mtop.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One name and value pair of a product's properties card (cardList entry propertyList[]).
 */
public class ProductProperty implements Parcelable, Serializable {

	private static final long serialVersionUID = 4105927365160421417L;

	public String name;
	public String value;

	public ProductProperty() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Creator reads the two strings back in this same order, so any field added here must
		// be read at the same place there.
		dest.writeString(name);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<ProductProperty> CREATOR = new Parcelable.Creator<ProductProperty>() {
		@Override
		public ProductProperty createFromParcel(Parcel source) {
			ProductProperty p = new ProductProperty();
			p.name = source.readString();
			p.value = source.readString();
			return p;
		}

		@Override
		public ProductProperty[] newArray(int size) {
			return new ProductProperty[size];
		}
	};
}
