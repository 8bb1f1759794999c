/*
 * Builds a header-only product details card with an icon, a title in a fixed colour and no body
 * rows. Tapping it opens the properties screen with the stored list passed as a ProductProperty
 * array under the "prop" extra.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cyrarex.kaka.PropertiesActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.mtop.model.ProductProperty;

import java.util.List;

public class ProductPropertyCard extends CardView implements View.OnClickListener{

    private List<ProductProperty> mProperties;
    private Context mContext;

    public ProductPropertyCard(Context context, List<ProductProperty> properties)
    {
        super(context, R.drawable.card_icon_parameters, R.string.card_title_productdetail, 0xff5d6875);
        mContext = context;
        mProperties = properties;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(mContext, PropertiesActivity.class);
        // The array is sized to the list, so toArray fills it in list order. An empty list gives
        // an empty array.
        intent.putExtra("prop", mProperties.toArray(new ProductProperty[mProperties.size()]));
        mContext.startActivity(intent);
    }
}
