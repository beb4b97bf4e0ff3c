/*
 * Adapts the list of payment packages to a grid, filling each cell from one PackagesModel with its
 * name, price and icon. Icons load through the caller's Picasso, with the payment button image as
 * the fallback. Cells read packages by position from the list the caller owns.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.model.PackagesModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The payment packages' grid: icon, name and price of each.
 */
public class PackagesGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<PackagesModel> packages;
    private final Picasso picasso;

    public PackagesGridAdapter(Context context, List<PackagesModel> packages, Picasso picasso) {
        this.context = context;
        this.packages = packages;
        this.picasso = picasso;
    }

    @Override
    public int getCount() {
        // Counts the caller's list directly, so changes to that list show only after
        // notifyDataSetChanged.
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it comes; name, price and icon are all set below, so
        // nothing from an earlier package remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.com_gamota_item_package, parent, false);
        // The price is shown as the model's text, with no formatting added here.
        PackagesModel model = packages.get(position);
        ((TextView) view.findViewById(R.id.com_gamota_package_name)).setText(model.getName());
        ((TextView) view.findViewById(R.id.com_gamota_package_price)).setText(model.getPrice());
        ImageView icon = view.findViewById(R.id.com_gamota_package_icon);
        // An empty or null icon URL shows the payment image directly; otherwise that image appears
        // while loading and when loading fails.
        if (TextUtils.isEmpty(model.getIcon())) {
            picasso.load(R.drawable.ic_floatbutton_payment).into(icon);
        } else {
            picasso.load(model.getIcon()).placeholder(R.drawable.ic_floatbutton_payment)
                    .error(R.drawable.ic_floatbutton_payment).into(icon);
        }
        return view;
    }
}
