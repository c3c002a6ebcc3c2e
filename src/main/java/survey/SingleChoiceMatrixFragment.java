package survey;

import android.widget.CompoundButton;

/**
 * Fragment for questions with a single choice of answers.<br/>
 * The only thing required to go from checkbox to radiobutton is to clear
 * all radiobuttons/checkboxes when one is selected.
 */
public class SingleChoiceMatrixFragment extends MultiChoiceFragment
{
	@Override
	protected void checkButton(final CompoundButton button)
	{
		// Checks the given button and unchecks every other one, so at most one stays checked.
		for (final CompoundButton cb : checkBoxes.values())
		{
			if (cb == button)
			{
				cb.setChecked(true);
			}
			else
			{
				cb.setChecked(false);
			}
		}
	}

	/**
	 * Override to just checks the button and clears any other buttons.
	 * @param button The button to toggle.
	 */
	@Override
	protected void toggleCheck(final CompoundButton button)
	{
		// Clicking an already checked button keeps it checked, so a click never clears the choice.
		checkButton(button);
	}

	// Specify custom button.
	@Override
	protected int getItemLayoutId()
	{
		return LayoutRes.radio_entry;
	}
}
