/*
 * Spinner adapter that shows labels and maps each position to an entry in a parallel values array,
 * applying an optional typeface to both the closed view and the drop-down rows.
 */
package app.speedtest.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

public class FontSpinnerAdapter extends ArrayAdapter<String>
{
    public String[] values;
    public String[] labels;
    public Typeface typeface;

    public FontSpinnerAdapter(Context context, int textViewResourceId,
                          String[] values, String[] labels)
    {
        super(context, textViewResourceId, labels);
        this.values = values;
        this.labels = labels;
    }

    public String getValue(int position)
    {
        // Positions past the end of values, as when labels is the longer array, give an empty
        // string instead of an exception.
        if (this.values.length > position){
            return this.values[position];
        }
        return "";
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // The cast needs the row layout given to the constructor to be a CheckedTextView, because
        // ArrayAdapter uses that same resource for drop-down rows unless another is set.
        final CheckedTextView view = (CheckedTextView) super.getDropDownView(position, convertView, parent);
        view.setText(labels[position]);
        // A null typeface keeps the layout's own font.
        if (typeface != null){
        	view.setTypeface(typeface);
        }
        return view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	TextView view = (TextView) super.getView(position, convertView, parent);
    	view.setText(labels[position]);
    	if (typeface != null){
    		view.setTypeface(typeface);
    	}
        return view;
    }


}
