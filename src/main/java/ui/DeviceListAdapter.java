package ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.swipe.CardRecord;

import java.util.List;

/**
 * The reader list: each record's label above its code.
 */
public class DeviceListAdapter extends ArrayAdapter<CardRecord> {

    public DeviceListAdapter(List<CardRecord> records, Context context) {
        // text1 is passed so ArrayAdapter's own binding fills it; getView then overwrites both
        // lines.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView may reuse convertView, so both texts are set on every call.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).label);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).code);
        return view;
    }
}
