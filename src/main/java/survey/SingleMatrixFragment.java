package survey;

import android.widget.CompoundButton;

import java.util.Map;

/**
 * Matrix fragment with one choice per row: checking a cell clears the other cells of its row.
 */
public class SingleMatrixFragment extends MatrixQuestionFragment
{
	@Override
	protected void checkButton(final CompoundButton button)
	{
		for (final Map<String, CompoundButton> row : checkBoxesByRow.values())
		{
			if (row.containsValue(button))
			{
				for (final CompoundButton cb : row.values())
				{
					cb.setChecked(cb == button);
				}
			}
		}
	}

	@Override
	protected void toggleButton(final CompoundButton button)
	{
		checkButton(button);
	}

	@Override
	protected int getButtonLayoutId()
	{
		return LayoutRes.single_matrix_button;
	}
}
