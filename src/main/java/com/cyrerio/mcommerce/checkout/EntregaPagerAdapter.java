/*
 * Supplies the pages of the delivery pager from three boolean string resources. With
 * deliver_e_takeout true there are two pages, delivery then takeaway. Otherwise there is one page:
 * delivery if somente_delivery is true, or else takeaway if somente_takeaway is true.
 */
package com.cyrerio.mcommerce.checkout;

import android.app.Activity;
import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.cyrerio.mcommerce.R;

public class EntregaPagerAdapter extends FragmentStatePagerAdapter {
	private String[] titles = null;
	private Activity activity;

	@SuppressWarnings("deprecation")
	public EntregaPagerAdapter(final Activity activity) {
		super(activity.getFragmentManager());
		this.activity = activity;
	}

	@Override
	public Fragment getItem(final int index) {
		// Boolean.valueOf is true only for the text true, in any letter case, so any other
		// resource value counts as false.
		if (Boolean.valueOf(activity.getString(R.string.deliver_e_takeout))) {
			switch (index) {
			case 0:
				return new EntregaDeliveryFragment();
			case 1:
				return new EntregaTakeawayFragment();
			}
		} else if (Boolean.valueOf(activity.getString(R.string.somente_delivery))) {
			return new EntregaDeliveryFragment();
		} else if (Boolean.valueOf(activity.getString(R.string.somente_takeaway))) {
			return new EntregaTakeawayFragment();
		}
		return null;
	}

	@Override
	public int getCount() {
		return (Boolean.valueOf(activity.getString(R.string.deliver_e_takeout)) ? 2 : 1);
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		if (Boolean.valueOf(activity.getString(R.string.deliver_e_takeout))) {
			titles = new String[] { "Delivery", "Takeaway" };
		} else if (Boolean.valueOf(activity.getString(R.string.somente_delivery))) {
			titles = new String[] { "Delivery" };
		} else if (Boolean.valueOf(activity.getString(R.string.somente_takeaway))) {
			titles = new String[] { "Takeaway" };
		}
		// titles is rebuilt on each call from the same flags, so the title order matches the page
		// order of getItem.
		return titles[position];
	}
}
