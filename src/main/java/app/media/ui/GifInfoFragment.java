/*
 * Shows the details of one GIF and starts its download when the user taps the button. onCreateView
 * inflates the layout, binds the views and creates the Gson encoder. onActivityCreated then
 * fetches analytics, the activity-scoped GifInfoViewModel and the "downloads" preferences, and
 * observes the view model, so showGifInfo renders every GifInfo set there. The click handler sends
 * a JSON-encoded DownloadRequest to DownloadService as a foreground service, may raise the shared
 * modal flag, and removes this fragment.
 */
package app.media.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.lanrinia.revvid.DownloadService;
import com.lanrinia.revvid.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import app.main.model.DownloadRequest;
import app.main.model.GifInfo;

public class GifInfoFragment extends Fragment {

    public SimpleDraweeView thumbnail;
    public TextView subredditView, nameView, fullTextView;
    public Button downloadButton;

    public GifInfoViewModel viewModel;
    public SharedPreferences prefs;

    public Gson encoder;

    public FirebaseAnalytics analytics;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gif_info_fragment, container, false);

        thumbnail = view.findViewById(R.id.gif);
        subredditView = view.findViewById(R.id.subreddit);
        nameView = view.findViewById(R.id.name);
        fullTextView = view.findViewById(R.id.full_text);
        downloadButton = view.findViewById(R.id.btn_download);

        encoder = new Gson();

        return view;
    }

    /**
     * Runs on each new info value. Setting a fresh click listener replaces the previous one, so
     * the button always downloads the GIF shown last.
     */
    public final void showGifInfo(GifInfo gifInfo) {
        subredditView.setText(gifInfo.subreddit);
        nameView.setText(String.format("u/%s", gifInfo.author));
        fullTextView.setText(gifInfo.fullText);

        Uri imageUri = Uri.parse(gifInfo.thumbnailUrl);
        thumbnail.setImageURI(imageUri);

        downloadButton.setOnClickListener(v -> {

            Bundle bundle = new Bundle();
            bundle.putString("video_url", gifInfo.url);
            analytics.logEvent("BETA_DOWNLOAD_STARTED", bundle);

            // The audio URL slot is passed as null, so only the GIF's own URL is requested.
            DownloadRequest downloadInfo = new DownloadRequest(gifInfo.url, null, gifInfo.thumbnailUrl,
                    gifInfo.fileName, gifInfo.downloadType);

            Intent spawnDownloadIntent = new Intent(getContext(), DownloadService.class);
            // The request reaches the service as a JSON string under this extra key.
            spawnDownloadIntent.putExtra("DOWNLOAD_INFO_EXTRA_KEY", encoder.toJson(downloadInfo));

            if (getContext() != null) {
                // An unset flag reads as false, so the modal is requested on every download until
                // that preference holds true.
                if (!prefs.getBoolean("SHOULD_NOT_SHOW_GAMES_MODAL", false)) {
                    viewModel.setModalVisible(true);
                }

                getContext().startForegroundService(spawnDownloadIntent);
            }

            // getActivity() is checked because the fragment may already be detached by the time
            // the click runs.
            if (getActivity() != null)
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(GifInfoFragment.this)
                        .commit();
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
            // Scoping to the activity shares one view model instance with the activity and its
            // other fragments, so info set and the modal flag raised anywhere in it meet here.
            viewModel = new ViewModelProvider(getActivity()).get(GifInfoViewModel.class);
            // Observing with the view's lifecycle stops updates once the view is destroyed, and a
            // value already held is delivered right away.
            viewModel.getInfo().observe(getViewLifecycleOwner(), this::showGifInfo);
            prefs = getActivity().getSharedPreferences("downloads", Context.MODE_PRIVATE);
        }
    }
}
