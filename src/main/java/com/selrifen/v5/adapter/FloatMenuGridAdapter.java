/*
 * Adapts the floating button's menu list to a grid. Each cell shows the item's title and its icon,
 * which loads through the Picasso instance the caller passes in. Cells read items by position from
 * the list the caller owns.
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
import com.selrifen.v5.model.FloatMenuModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The floating menu's grid: icon and title of each item.
 */
public class FloatMenuGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<FloatMenuModel> items;
    private final Picasso picasso;

    public FloatMenuGridAdapter(Context context, List<FloatMenuModel> items, Picasso picasso) {
        this.context = context;
        this.items = items;
        this.picasso = picasso;
    }

    @Override
    public int getCount() {
        // Counts the caller's list directly, so changes to that list show only after
        // notifyDataSetChanged.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it comes; the title and icon are both set below, so no text
        // from an earlier item remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.layout_float_menu_item, parent, false);
        FloatMenuModel item = items.get(position);
        ((TextView) view.findViewById(R.id.float_menu_title)).setText(item.getTitle());
        ImageView icon = view.findViewById(R.id.float_menu_icon);
        // An empty or null icon URL shows the default floating icon; otherwise that same icon
        // appears while loading and on error.
        if (TextUtils.isEmpty(item.getIcon())) {
            picasso.load(R.drawable.floating_icon).into(icon);
        } else {
            picasso.load(item.getIcon()).placeholder(R.drawable.floating_icon).error(R.drawable.floating_icon).into(icon);
        }
        return view;
    }
}
