/*
 * Shows one video's details and lets the user download it at a chosen quality. onCreateView binds
 * the views and creates the Gson encoder. onActivityCreated loads the default and "downloads"
 * preferences, analytics and the activity-scoped VideoInfoViewModel, and observes it so
 * showVideoInfo renders each VideoInfo. That method reads the source quality from the DASH_ part
 * of the video URL and sorts it, with the lower standard steps, into High, Medium and Low groups.
 * It then adds one button when the download_highest_quality setting is on, otherwise one per
 * non-empty group. Every button logs an event, sends a JSON DownloadRequest to DownloadService in
 * the foreground, may raise the modal flag and removes this fragment.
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
import androidx.preference.PreferenceManager;

import com.lanrinia.revvid.DownloadService;
import com.lanrinia.revvid.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import app.main.model.DownloadRequest;
import app.main.model.QualityGroup;
import app.main.model.VideoInfo;

import java.util.ArrayList;

public class VideoInfoFragment extends Fragment {

    public SimpleDraweeView thumbnail;
    public TextView subredditView, nameView, fullTextView, selectionHint;
    public FlowLayout qualityButtons;
    public Gson encoder;

    public VideoInfoViewModel viewModel;
    /**
     * defaultPrefs is the app's default preferences file, read for download_highest_quality. prefs
     * is the "downloads" file, read for the modal flag.
     */
    public SharedPreferences defaultPrefs, prefs;

    public FirebaseAnalytics analytics;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_info_fragment, container, false);

        thumbnail = view.findViewById(R.id.thumbnail);
        subredditView = view.findViewById(R.id.subreddit);
        nameView = view.findViewById(R.id.name);
        fullTextView = view.findViewById(R.id.full_text);
        qualityButtons = view.findViewById(R.id.quality_buttons_container);
        selectionHint = view.findViewById(R.id.selection_hint);

        encoder = new Gson();

        return view;
    }

    /**
     * Runs for each new video value, and each click handler it creates captures the videoInfo of
     * that call.
     */
    public final void showVideoInfo(VideoInfo videoInfo) {
        subredditView.setText(videoInfo.subreddit);
        nameView.setText(String.format("u/%s", videoInfo.author));
        fullTextView.setText(videoInfo.fullText);

        Uri imageUri = Uri.parse(videoInfo.thumbnailUrl);
        thumbnail.setImageURI(imageUri);

        String fileUrl = videoInfo.videoUrl;

        // Extract the maximum quality from the DASH part of the video URL
        ArrayList<QualityGroup> groups = new ArrayList<>();
        String videoQuality;

        if (fileUrl.contains(".mp4")) {
            // videoUrl must contain "DASH_", or the [1] lookup throws. The quality is the text
            // after it, up to ".mp4" or "?". For example, ".../DASH_720.mp4?a=1" and
            // ".../DASH_720.mp4" give "720", and ".../DASH_480?a=1" gives "480".
            videoQuality = fileUrl.split("DASH_")[1].split(".mp4")[0];
        }
        else {
            videoQuality = fileUrl.split("DASH_")[1].split("\\?")[0];
        }

        QualityGroup highGroup = new QualityGroup("High (HD)", new ArrayList<>());
        QualityGroup mediumGroup = new QualityGroup("Medium", new ArrayList<>());
        QualityGroup lowGroup = new QualityGroup("Low", new ArrayList<>());

        // Each source quality lists itself and every lower standard step, so "720" gives Medium
        // [720p] and Low [480p, 360p, 240p]. Any other value, such as "1440", matches no case and
        // leaves all three groups empty, so no group buttons appear.
        switch (videoQuality) {
            case "240":
                lowGroup.qualities.add("240p");

                break;
            case "360":
                lowGroup.qualities.add("360p");
                lowGroup.qualities.add("240p");
                break;
            case "480":
                lowGroup.qualities.add("480p");
                lowGroup.qualities.add("360p");
                lowGroup.qualities.add("240p");
                break;
            case "720":
                mediumGroup.qualities.add("720p");

                lowGroup.qualities.add("480p");
                lowGroup.qualities.add("360p");
                lowGroup.qualities.add("240p");
                break;
            case "1080":
                highGroup.qualities.add("1080p");

                mediumGroup.qualities.add("720p");

                lowGroup.qualities.add("480p");
                lowGroup.qualities.add("360p");
                lowGroup.qualities.add("240p");
                break;
        }

        // Maintain a list here and filter out those qualities that have nothing in them
        if (highGroup.qualities.size() > 0)
            groups.add(highGroup);

        if (mediumGroup.qualities.size() > 0)
            groups.add(mediumGroup);

        if (lowGroup.qualities.size() > 0)
            groups.add(lowGroup);

        // Returning here leaves the texts and thumbnail set but adds no buttons.
        if (getContext() == null)
            return;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null defaultPrefs, which happens when no context was available in onActivityCreated,
        // falls through to the per-group buttons.
        if (defaultPrefs != null && defaultPrefs.getBoolean("download_highest_quality", false)) {
            selectionHint.setVisibility(View.GONE);

            // attachToRoot is false, so the button takes the container's layout params but is
            // added explicitly just below.
            Button button = (MaterialButton) inflater.inflate(R.layout.material_button, qualityButtons, false);
            button.setText(getString(R.string.btn_download_label));
            qualityButtons.addView(button);

            // This path downloads videoUrl unchanged and uses getFileName() with no quality
            // prefix, so the quality the URL names is the one that is saved.
            button.setOnClickListener(v -> {
                // Log event
                Bundle bundle = new Bundle();
                bundle.putString("video_url", videoInfo.videoUrl);
                analytics.logEvent("BETA_DOWNLOAD_STARTED", bundle);

                DownloadRequest downloadInfo = new DownloadRequest(videoInfo.videoUrl, videoInfo.getAudioUrl(),
                        videoInfo.thumbnailUrl, videoInfo.getFileName(), videoInfo.getDownloadType());
                Intent spawnDownloadIntent = new Intent(getContext(), DownloadService.class);
                spawnDownloadIntent.putExtra("DOWNLOAD_INFO_EXTRA_KEY", encoder.toJson(downloadInfo));

                if (getContext() != null) {
                    // An unset flag reads as false, so the modal is requested until that
                    // preference is true. It is checked before the service starts.
                    if (!prefs.getBoolean("SHOULD_NOT_SHOW_GAMES_MODAL", false)) {
                        viewModel.setModalVisible(true);
                    }

                    getContext().startForegroundService(spawnDownloadIntent);
                }

                // The fragment removes itself once the download has been handed to the service.
                if (getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(VideoInfoFragment.this)
                            .commit();
            });
        } else {
            selectionHint.setVisibility(View.VISIBLE);

            // Adds one outline button per non-empty group, labelled "High (HD)", "Medium" or
            // "Low". A 480 source therefore shows only Low.
            for (QualityGroup qualityGroup : groups) {
                Button button = (MaterialButton) inflater.inflate(R.layout.material_button_outline,
                        qualityButtons, false);

                button.setText(qualityGroup.label);
                qualityButtons.addView(button);

                button.setOnClickListener(v -> {
                    // Log event
                    Bundle bundle = new Bundle();
                    bundle.putString("video_url", videoInfo.videoUrl);
                    analytics.logEvent("BETA_DOWNLOAD_STARTED", bundle);

                    // The group's first entry is its top quality, so the Low button targets "480"
                    // on a 1080 video and "360" on a 360 video.
                    String buttonQuality = qualityGroup.qualities.get(0).replace("p", "");
                    String fileUrlCpy = videoInfo.videoUrl;

                    String urlQuality;

                    // The URL's own quality is parsed again with the same rule as above, so that
                    // the exact DASH_ text can be replaced.
                    if (fileUrlCpy.contains(".mp4")) {
                        urlQuality = fileUrlCpy.split("DASH_")[1].split(".mp4")[0];
                    }
                    else {
                        urlQuality = fileUrlCpy.split("DASH_")[1].split("\\?")[0];
                    }

                    // Only the DASH_ quality is swapped. With the Medium button on a 1080 video,
                    // "DASH_1080.mp4?..." becomes "DASH_720.mp4?..." and the file name gets the
                    // prefix "720p_".
                    if (!urlQuality.equals(buttonQuality))
                        fileUrlCpy = videoInfo.videoUrl.replace("DASH_" + urlQuality, "DASH_" + buttonQuality);

                    // The audio URL, thumbnail and download type are the same for every group, and
                    // only the video URL and file name differ.
                    DownloadRequest downloadInfo = new DownloadRequest(fileUrlCpy, videoInfo.getAudioUrl(),
                            videoInfo.thumbnailUrl, qualityGroup.qualities.get(0) + "_" + videoInfo.getFileName(),
                            videoInfo.getDownloadType());
                    Intent spawnDownloadIntent = new Intent(getContext(), DownloadService.class);
                    spawnDownloadIntent.putExtra("DOWNLOAD_INFO_EXTRA_KEY", encoder.toJson(downloadInfo));

                    if (getContext() != null) {
                        if (!prefs.getBoolean("SHOULD_NOT_SHOW_GAMES_MODAL", false)) {
                            viewModel.setModalVisible(true);
                        }

                        getContext().startForegroundService(spawnDownloadIntent);
                    }

                    if (getActivity() != null)
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .remove(VideoInfoFragment.this)
                                .commit();
                });
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded before the observer is registered, because showVideoInfo reads it as soon as a
        // value arrives.
        if (getContext() != null)
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (getActivity() != null) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
            viewModel = new ViewModelProvider(getActivity()).get(VideoInfoViewModel.class);
            // Observing with the view's lifecycle owner stops delivery once the view is destroyed,
            // and a value already set arrives immediately.
            viewModel.getVideo().observe(getViewLifecycleOwner(), this::showVideoInfo);
            prefs = getActivity().getSharedPreferences("downloads", Context.MODE_PRIVATE);
        }
    }
}
