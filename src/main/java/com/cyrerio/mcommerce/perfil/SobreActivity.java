/*
 * Shows a version line built from the installed package's versionName and from
 * ConfigUtil.getAppVersao, formatted with the sobre_versao string.
 */
package com.cyrerio.mcommerce.perfil;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.util.ConfigUtil;

/**
 * About: the app's name and version. Answers the drawer's "action_sobre".
 */
public class SobreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sobre_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Stays empty if the package lookup fails, so the text below still formats.
		String versao = "";
		try {
			versao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tvVersao = (TextView) findViewById(R.id.tv_sobre_versao);
		// sobre_versao takes two format arguments: the package version first, then the app
		// version.
		tvVersao.setText(getString(R.string.sobre_versao, versao, ConfigUtil.getAppVersao(this)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
