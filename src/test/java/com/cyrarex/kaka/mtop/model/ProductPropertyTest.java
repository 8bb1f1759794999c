/*
 * Checks that a ProductProperty array in an Intent extra survives writing the Intent to a Parcel
 * and reading it back, with its name and value intact.
 */
package com.cyrarex.kaka.mtop.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductPropertyTest {

	@Test
	public void propertiesCrossTheIntentAsParcels() {
		ProductProperty p = new ProductProperty();
		p.name = "brand";
		p.value = "Kaka";
		Intent intent = new Intent().putExtra("prop", new ProductProperty[] { p });

		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds the parcel so the read starts at the data just written.
		parcel.setDataPosition(0);
		Intent read = Intent.CREATOR.createFromParcel(parcel);
		// The extras are unparcelled with this loader, so the ProductProperty class can be found
		// when they are read.
		read.setExtrasClassLoader(ProductProperty.class.getClassLoader());
		Parcelable[] parcels = read.getParcelableArrayExtra("prop");

		ProductProperty back = (ProductProperty) parcels[0];
		assertEquals("brand", back.name);
		assertEquals("Kaka", back.value);
	}
}
