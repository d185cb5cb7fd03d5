/*
 * Lists the MP4 files found directly in the user's chosen download directory as a two-column grid
 * under a banner ad. onActivityCreated reads the directory URI from the "downloads" preferences,
 * opens it as a tree DocumentFile, shows the grid, wires the adapter and layout manager, and
 * starts VideoLoadTask. The task scans the folder off the main thread and hands each video back to
 * the main thread, where it is appended to the adapter, with a null entry after every eighth
 * video. The span lookup stretches those null entries across both columns. onDestroy cancels the
 * task.
 */
package app.media.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrinia.revvid.R;

import app.main.lists.VideosAdapter;
import app.main.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class VideosFragment extends Fragment {
    public TextView hintView;
    public RecyclerView recyclerView;

    public AsyncTask<DocumentFile, VideoItem, Void> loadTask;
    public VideosAdapter videoAdapter;
    public MaxAdView adView;

    public SharedPreferences prefs;
    public DocumentFile folder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videos_fragment, container, false);

        recyclerView = view.findViewById(R.id.videos_rv);
        hintView = view.findViewById(R.id.hint);
        adView = view.findViewById(R.id.videos_banner);

        adView.loadAd();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() != null) {

            // Fetch the selected download directory
            prefs = getContext().getSharedPreferences("downloads", Context.MODE_PRIVATE);
            // Without a saved directory nothing is set up, and the views stay as the layout
            // inflated them.
            String prefPath = prefs.getString("selectedDirectoryKey", null);

            if (prefPath != null) {
                Uri uri = Uri.parse(prefPath);
                // The chosen directory itself is scanned here, not a subfolder of it.
                folder = DocumentFile.fromTreeUri(getContext(), uri);

                if (folder != null) {
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Null items are the spacer rows added by VideoLoadTask, and they take
                            // both of the two spans.
                            boolean isItemLoadingIndicator = videoAdapter.items.get(position) == null;
                            return isItemLoadingIndicator ? 2 : 1;
                        }
                    });

                    // Visibility is set explicitly here, so the grid shows whatever the layout's
                    // defaults are.
                    hintView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    videoAdapter = new VideosAdapter(getContext());
                    recyclerView.setAdapter(videoAdapter);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setHasFixedSize(true);

                    loadTask = new VideoLoadTask().execute(folder);
                } else {
                    hintView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }
    }

    public class VideoLoadTask extends AsyncTask<DocumentFile, VideoItem, Void> {
        /**
         * Counts the null spacer entries added so far, so items.size() minus this is the number of
         * real videos.
         */
        public int updateCount = 0;

        @Override
        public Void doInBackground(DocumentFile... params) {
            DocumentFile[] files = params[0].listFiles();

            // Copy the files in reverse order
            List<DocumentFile> childs = new ArrayList<>();
            // Iterating backwards puts the provider's last-listed files first in the grid.
            for (int i = files.length - 1; i >= 0; i--) {
                childs.add(files[i]);
            }

            for (DocumentFile file : childs) {
                if (isCancelled())
                    break;

                // Only plain files reported as exactly video/mp4 are kept, and a null type is
                // skipped.
                if (!file.isDirectory() && file.getType() != null && file.getType().equals("video/mp4")) {
                    // The item carries the file URI and display name, and its first slot is left
                    // null.
                    VideoItem videoItem = new VideoItem(null, file.getUri().toString(), file.getName());
                    publishProgress(videoItem);
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(VideoItem... videoItem) {
            videoAdapter.addItem(videoItem[0]);

            // After the 8th video, size is 8 and updateCount is 0, so a null spacer follows and
            // updateCount becomes 1. After the 16th video, 17 minus 1 is 16, so another spacer
            // follows.
            if ((videoAdapter.items.size() - updateCount) % 8 == 0) {
                videoAdapter.addItem(null);
                updateCount++;
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            videoAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the background thread and sets the flag that the scan loop
        // checks for each file.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loadTask != null && loadTask.isCancelled())
            loadTask.execute();
    }
}
