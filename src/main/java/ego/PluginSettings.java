package ego;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import se.evrivik.lib.egomfr.EgoPlugin;
import se.evrivik.lib.menu.SavableFragment;

/**
 * The player's settings screen: scale 0.5 to 3 and text size 10 to 40 dp, saved on leaving.
 */
public class PluginSettings extends SavableFragment<EgoPlugin>
{
	private SeekBar scaleBar;
	private SeekBar textSizeBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutRes.settings_fragment, container, false);
		PlayerConfig config = getPlugin().getPlayerConfig();
		scaleBar = view.findViewById(IdRes.scale_bar);
		scaleBar.setMax(25);
		scaleBar.setProgress(Math.round(config.scale * 10) - 5);
		textSizeBar = view.findViewById(IdRes.text_size_bar);
		textSizeBar.setMax(30);
		textSizeBar.setProgress(Math.round(config.textSize) - 10);
		return view;
	}

	@Override
	public boolean shouldSave()
	{
		if (scaleBar != null)
		{
			PlayerConfig config = getPlugin().getPlayerConfig();
			config.scale = (scaleBar.getProgress() + 5) / 10f;
			config.textSize = (float) (textSizeBar.getProgress() + 10);
			config.save(getActivity());
		}
		return true;
	}
}
