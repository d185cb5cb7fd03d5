/*
 * Shows a two-tab pager. onCreateView only inflates the layout. onViewCreated attaches a
 * MainPagerAdapter to the ViewPager2 and links it to the TabLayout through a TabLayoutMediator,
 * which labels each tab from its position.
 */
package app.media.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lanrinia.revvid.R;
import com.google.android.material.tabs.TabLayout;

import app.main.lists.MainPagerAdapter;
import com.google.android.material.tabs.TabLayoutMediator;

public class MediaPagerFragment extends Fragment {

    public MainPagerAdapter pagerAdapter;
    public ViewPager2 pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        pagerAdapter = new MainPagerAdapter(this);

        pager = view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // The lambda runs for each tab when the mediator attaches, and again whenever the
        // adapter's data changes.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> {
                    // Only positions 0 and 1 get a label (videos, then GIFs), and any other tab
                    // keeps empty text.
                    switch (position) {
                        case 0:
                            tab.setText(R.string.tab_item_label_videos);
                            break;
                        case 1:
                            tab.setText(R.string.tab_item_label_gifs);
                            break;
                    }
                });

        // Attach the mediator: link page changes and tab selection, then fill in the tabs
        tabLayoutMediator.attach();
    }
}
