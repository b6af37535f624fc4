package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter of support-v13 (no version of it
 * is served; androidx.legacy's is another package): a PagerAdapter whose pages are framework
 * android.app.Fragments from getItem(position), added to the ViewPager when shown and removed
 * when the pager lets them go. Page state is not saved across pager rebuilds.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private FragmentTransaction transaction;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		this.fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		Fragment fragment = fragments.get(position);
		if (fragment == null) {
			fragment = getItem(position);
			fragments.set(position, fragment);
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			transaction.add(container.getId(), fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Unlike the support library's adapter, which saves a fragment's instance state here and
		// restores it when that page comes back, this stub keeps nothing, so a page created again
		// starts fresh.
		if (position < fragments.size()) {
			fragments.set(position, null);
		}
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.remove((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
