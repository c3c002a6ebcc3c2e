/*
 * Opens a settings screen for the plugin whose id arrives as an intent extra. The activity sets
 * its layout, then fills the header, main and footer containers with fragments that all share one
 * argument bundle holding the plugin id and the three container ids. The plugin supplies the main
 * content fragment, while the header and footer use shared menu fragments.
 */
package se.evrivik.lib.egomfr;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatActivity;

import ego.IdRes;
import ego.LayoutRes;

import se.evrivik.lib.menu.BaseLayoutFragment;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.Navigation;
import se.evrivik.lib.menu.TitledPluginFragment;

public class EgoSettingsActivity extends AppCompatActivity {

	/**
	 * Helper method to initialize and add the fragments to the layout
	 */
	private void initFragments() {
		final String pluginId = getIntent().getStringExtra("se.evrivik.lib.mfr.PluginId");
		// The resource found under this id must be an EgoPlugin, or the cast throws.
		final EgoPlugin egoPlugin = (EgoPlugin)((MfrApplication)getApplication())
				.getResourceByName(pluginId);

		final Bundle arg = new Bundle();
		arg.putString("se.evrivik.lib.mfr.PluginId", egoPlugin.getPluginId());
		arg.putInt("se.evrivik.lib.mfr.MainFragmentId", IdRes.mainContainer);
		arg.putInt("se.evrivik.lib.mfr.HeaderFragmentId", IdRes.headerContainer);
		arg.putInt("se.evrivik.lib.mfr.FooterFragmentId", IdRes.footerContainer);

		//
		// Create fragments
		//
		final Fragment content = egoPlugin.createFragmentView();
		content.setArguments(arg);

		final TitledPluginFragment header = new TitledPluginFragment();
		header.setArguments(arg);
		// The header's back action returns to the previous screen.
		header.setBackTarget(Navigation.BackTarget.Back);

		final BaseLayoutFragment footer = new BaseLayoutFragment();
		footer.setArguments(arg);

		//
		// Add fragment to the activity
		//
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace swaps out whatever fragment a container already holds rather than stacking
		// another on top.
		ft.replace(IdRes.headerContainer, header);
		ft.replace(IdRes.mainContainer, content );
		ft.replace(IdRes.footerContainer, footer);
		ft.commit();

	}

	//= Overridden Activity Methods ====================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first so the container ids targeted by the transaction exist.
		setContentView(LayoutRes.egoSettings);
		initFragments();
	}

}
