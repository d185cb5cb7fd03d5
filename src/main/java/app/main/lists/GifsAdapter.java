/*
 * Lists GIF and MP4 media in a RecyclerView, where a null entry stands for an ad row that holds a
 * banner. Items arrive one at a time through addItem, and each insertion is notified at the new
 * last position. Tapping a media row serializes its item with Gson and opens GifPlayerActivity
 * with it.
 */
package app.main.lists;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrinia.revvid.GifPlayerActivity;
import com.lanrinia.revvid.R;
import com.safedk.android.utils.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.google.gson.Gson;

import app.main.model.GifItem;

import java.util.ArrayList;
import java.util.List;

public class GifsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<GifItem> items;
    public Context context;
    public Gson bundleHelper = new Gson();
    /**
     * Set in each GifAdViewHolder constructor, so it holds the banner of the most recently created
     * ad holder.
     */
    public MaxAdView adView;
    
    public GifsAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void addItem(GifItem item){
        this.items.add(item);
        this.notifyItemInserted(this.items.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Null items are ad placeholders (type 0) and every other item is media (type 1).
        // onCreateViewHolder and onBindViewHolder branch on these values.
        if (this.items.get(position) == null) return 0;
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.video_list_item_layout,parent,false);
            return new GifViewHolder(view);
        }
        // Any view type other than 1 gets the ad layout.
        View view = LayoutInflater.from(context).inflate(R.layout.gifs_lists_ad_item_view,parent,false);
        return new GifAdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            GifViewHolder gifHolder = (GifViewHolder)holder;
            GifItem gifItem = this.items.get(position);
            gifHolder.bind(gifItem);
        }
        else if(getItemViewType(position) == 0) {
            // Loads the banner of this holder, so each ad row gets its own ad.
            ((GifAdViewHolder) holder).banner.loadAd();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Starts an activity through the given context after a debug log line. A null intent does
     * nothing.
     */
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public class GifViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView thumbnail;

        public GifViewHolder(View view){
            super(view);
            // The whole row is the click target, and this holder handles taps through onClick.
            view.setOnClickListener(this);
            thumbnail = view.findViewById(R.id.thumbnail);
        }


        public void bind(GifItem gifItem){
            // Exceptions while building or starting the request are swallowed, which leaves the
            // thumbnail unchanged.
            try{
                RequestBuilder requestBuilder;
                // URLs that contain ".mp4" are loaded as given. Anything else is loaded with GIF
                // animation disabled, so the thumbnail stays a still frame.
                if(gifItem.url.contains(".mp4")){
                    requestBuilder = Glide.with(context).load(gifItem.url);
                    requestBuilder.thumbnail(0.1f);
                }
                else{
                    requestBuilder = Glide.with(context).load(gifItem.url);
                    requestBuilder.thumbnail(0.1f);
                    // set returns a general type, so it is cast back to RequestBuilder before into
                    // is called.
                    requestBuilder = (RequestBuilder) requestBuilder.set(GifOptions.DISABLE_ANIMATION,true);
                }
                requestBuilder.into(thumbnail);
            }catch (Exception ignore){}
        }

        @Override
        public void onClick(View view){
            // The item at the holder's adapter position goes to the player as a JSON string under
            // MEDIA_FILE_BUNDLE_KEY.
            if(items.size() > 0){
                Intent intent = new Intent(context, GifPlayerActivity.class);
                intent.putExtra("MEDIA_FILE_BUNDLE_KEY",bundleHelper.toJson(items.get(getAdapterPosition())));
                startActivity(context, intent);
            }
        }
    }

    public class GifAdViewHolder extends RecyclerView.ViewHolder{
        public MaxAdView banner;

        public GifAdViewHolder(View view){
            super(view);
            // The chained assignment stores the banner both in this holder and in the adapter-wide
            // adView.
            adView = banner = view.findViewById(R.id.gifs_list_banner);
        }
    }
}
