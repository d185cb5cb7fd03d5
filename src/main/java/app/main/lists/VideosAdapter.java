/*
 * Lists video thumbnails in a RecyclerView, where a null entry stands for an ad row with its own
 * banner. addItem appends items one at a time. Thumbnails load through Glide in onBindViewHolder,
 * and tapping a video row sends its item as Gson JSON to VideoPlayerActivity.
 */
package app.main.lists;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrinia.revvid.R;
import com.lanrinia.revvid.VideoPlayerActivity;
import com.safedk.android.utils.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;

import app.main.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<VideoItem> items;
    public Context context;
    public Gson bundleHelper = new Gson();
    /**
     * Set by each VideoAdViewHolder constructor, so it is the most recently created ad holder's
     * banner.
     */
    public MaxAdView adView;
    public VideosAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void addItem(VideoItem mediaItemName){
        // The insertion is notified at the new last position, so only that row is created and
        // bound.
        this.items.add(mediaItemName);
        this.notifyItemInserted(this.items.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Null marks an ad slot (type 0), and any non-null item is a video (type 1).
        if (this.items.get(position) == null) return 0;
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.video_list_item_layout,parent,false);
            return new VideoViewHolder(view);
        }
        // Any view type other than 1 inflates the ad layout and the ad holder.
        View view = LayoutInflater.from(context).inflate(R.layout.media_lists_ad_item_view,parent,false);
        return new VideoAdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            VideoViewHolder videoViewHolder = (VideoViewHolder)holder;
            VideoItem videoItem = this.items.get(position);
            // The thumbnail is loaded here rather than in the holder, from the item's URL into the
            // holder's ImageView.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(videoItem.url);
            requestBuilder.thumbnail(0.1f);
            requestBuilder.into(videoViewHolder.thumbnail);
        }
        else if(getItemViewType(position) == 0) {
            // Loads the banner of this holder, so each ad row gets its own ad.
            ((VideoAdViewHolder) holder).banner.loadAd();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Opens the intent through the context after a debug log line. A null intent is ignored.
     */
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView thumbnail;

        public VideoViewHolder(View view){
            super(view);
            // The whole row is clickable, with taps handled by this holder's onClick.
            view.setOnClickListener(this);
            thumbnail = view.findViewById(R.id.thumbnail);

        }

        @Override
        public void onClick(View view){
            // Looks up the item by the holder's current adapter position at the time of the tap
            // and passes it as JSON under MEDIA_FILE_BUNDLE_KEY.
            if(items.size() > 0){
                Intent intent = new Intent(context,VideoPlayerActivity.class);
                intent.putExtra("MEDIA_FILE_BUNDLE_KEY",bundleHelper.toJson(items.get(getAdapterPosition())));
                startActivity(context, intent);
            }
        }
    }

    public class VideoAdViewHolder extends RecyclerView.ViewHolder{
        public MaxAdView banner;

        public VideoAdViewHolder(View view){
            super(view);
            // The chained assignment keeps the banner on this holder and also overwrites the
            // adapter's adView.
            adView = banner = view.findViewById(R.id.videos_list_banner);

        }
    }
}
