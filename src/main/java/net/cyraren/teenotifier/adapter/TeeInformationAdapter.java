/*
 * Backs a list view of TeeInformation items, each row showing the item's marketplace description
 * and a downloaded image. Every bind resets the row to a visible progress bar and a hidden info
 * panel. It then gives both views and the item to a new ImageLoadCallback, which ImageLoader
 * receives together with the ImageView.
 */
package net.cyraren.teenotifier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.imagecallback.ImageLoadCallback;
import net.cyraren.teenotifier.service2.ImageLoader;
import net.cyraren.teenotifier.to.TeeInformation;

public class TeeInformationAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Held by reference, so later changes to the caller's list show up in getCount; every element
     * must be a TeeInformation or the cast in getView fails.
     */
    private List items;
    
    public TeeInformationAdapter(final Context context, final List items) {
        this.items = items;
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return this.items.size();
    }
    
    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }
    
    @Override
    public long getItemId(final int position) {
        // Every position reports the same id, 0.
        return 0L;
    }
    
    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        RelativeLayout layout;
        // A recycled row is reused as is; a new one is inflated with the parent for layout params
        // but not attached, which AdapterView requires.
        if (view == null) {
            layout = (RelativeLayout)((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_view, viewGroup, false);
        }
        else {
            layout = (RelativeLayout)view;
        }
        final ImageView imageView = (ImageView)layout.findViewById(R.id.myImageView);
        final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progressBar);
        final TextView textView = (TextView)layout.findViewById(R.id.imageMarketplace);
        final LinearLayout linearLayout = (LinearLayout)layout.findViewById(R.id.imageInformation);
        // Reset on every bind because a recycled row may still show the previous item's loaded
        // state.
        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.INVISIBLE);
        final TeeInformation imageInformation = (TeeInformation)this.items.get(position);
        textView.setText(imageInformation.getMarketplace().getDescription());
        final ImageLoadCallback target = new ImageLoadCallback(progressBar, linearLayout, imageInformation);
        // A new download starts each time a row is bound, recycled rows included.
        new ImageLoader(this.context, imageView, target, imageInformation).downloadBitmap();
        return layout;
    }
}
