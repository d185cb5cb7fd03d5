/*
 * Supplies the pages of a ViewPager2. Position 1 creates a GifsFragment and position 0 creates a
 * VideosFragment, since getItemCount fixes the pages at two.
 */
package app.main.lists;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.media.ui.GifsFragment;
import app.media.ui.VideosFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

	public MainPagerAdapter(Fragment fragment) {
		super(fragment);
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
	    if (position == 1) {
            return new GifsFragment();
        }
		return new VideosFragment();
	}

	@Override
	public int getItemCount() {
		return 2;
	}


}
