/*
 * Lists the GIF files in a "Gifs" subfolder of the user's chosen download directory as a
 * two-column grid under a banner ad. onActivityCreated reads the directory URI from the
 * "downloads" preferences, finds the subfolder, wires the adapter and layout manager, then starts
 * GifLoadTask. The task scans the folder off the main thread and hands each GIF back to the main
 * thread, where it is appended to the adapter, with a null entry after every eighth GIF. The span
 * lookup makes those null entries fill both columns. onDestroy cancels the task.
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

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrinia.revvid.R;

import app.main.lists.GifsAdapter;
import app.main.model.GifItem;

import java.util.ArrayList;
import java.util.List;

public class GifsFragment extends Fragment {

    public TextView hintView;
    public RecyclerView recyclerView;

    public GifsAdapter gifAdapter;
    public MaxAdView adView;
    public AsyncTask<DocumentFile, GifItem, Void> loadTask;

    public DocumentFile folder;
    public SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gifs, container, false);

        hintView = view.findViewById(R.id.hint);
        recyclerView = view.findViewById(R.id.gifs_rv);
        adView = view.findViewById(R.id.gifs_banner);

        adView.loadAd();

        return view;
    }

    public class GifLoadTask extends AsyncTask<DocumentFile, GifItem, Void> {
        /**
         * Counts the null entries added so far, so items.size() minus this is the number of real
         * GIFs in the adapter.
         */
        public int updateCount = 0;

        @Override
        public Void doInBackground(DocumentFile... params) {
            DocumentFile[] files = params[0].listFiles();

            // Copy the files in reverse order
            List<DocumentFile> childs = new ArrayList<>();
            // Walks the listing backwards, so the files the provider lists last appear first in
            // the grid.
            for (int i = files.length - 1; i >= 0; i--) {
                childs.add(files[i]);
            }

            for (DocumentFile file : childs) {
                // Checked for each file so that cancel() from onDestroy stops the scan early.
                if (isCancelled())
                    break;

                // Only plain files whose MIME type is exactly image/gif are kept, and files with
                // no reported type are skipped.
                if (!file.isDirectory() && file.getType() != null && file.getType().equals("image/gif")) {
                    GifItem gifItem = new GifItem(file.getUri().toString(), file.getName(), null);
                    publishProgress(gifItem);
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(GifItem... gifItem) {
            gifAdapter.addItem(gifItem[0]);

            // Adds a null spacer after every eight GIFs. After the 8th GIF, size is 8 and
            // updateCount is 0, and 8 % 8 == 0, so null is added and updateCount becomes 1. After
            // the 16th GIF, 17 minus 1 is 16, so another null follows.
            if ((gifAdapter.items.size() - updateCount) % 8 == 0) {
                gifAdapter.addItem(null);
                updateCount++;
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            gifAdapter = null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any exception during setup is swallowed, which leaves the views as the layout inflated
        // them and no task running.
        try {
            if (getContext() != null) {

                prefs = getContext().getSharedPreferences("downloads", Context.MODE_PRIVATE);
                // Without a saved directory nothing is set up.
                String prefPath = prefs.getString("selectedDirectoryKey", null);

                if (prefPath != null) {
                    Uri uri = Uri.parse(prefPath);
                    DocumentFile selectedDirectoryFile = DocumentFile.fromTreeUri(getContext(), uri);

                    // Looks only for a direct child named "Gifs". When there is none, the hint
                    // replaces the grid.
                    folder = selectedDirectoryFile.findFile("Gifs");

                    if (folder != null) {
                        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                // Null items are the spacer rows added by GifLoadTask, and they
                                // take both of the two spans.
                                boolean isItemLoadingIndicator = gifAdapter.items.get(position) == null;
                                return isItemLoadingIndicator ? 2 : 1;
                            }
                        });

                        gifAdapter = new GifsAdapter(getContext());
                        recyclerView.setAdapter(gifAdapter);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);

                        loadTask = new GifLoadTask().execute(folder);
                    } else {
                        hintView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Just silently catch Exception
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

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
