package survey;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete matrix question class.
 * Has two lists of alternatives. One horizontal and one vertical.
 * The user can select several horizontal alternatives for each
 * vertical alternative.
 */

public class MultiMatrixQuestion extends Question
{
    private final List<Alternative> horizontalAlternatives = new ArrayList<>();
    private final List<Alternative> verticalAlternatives = new ArrayList<>();

    public MultiMatrixQuestion(JSONObject json) throws JSONException
    {
        super(json);

        JSONArray jsonAlternatives = json.optJSONArray("Alternatives");
        if (jsonAlternatives != null)
        {
            for (int i = 0; i < jsonAlternatives.length(); ++i)
            {
                JSONObject altJson = jsonAlternatives.getJSONObject(i);
                Alternative alternative = new Alternative(altJson);
                if (alternative.isActive())
                {
                    // Every active alternative that is not horizontal is treated as a row
                    // (vertical), comment alternatives included.
                    if (alternative.isHorizontalAlternative())
                    {
                        horizontalAlternatives.add(alternative);
                    } else
                    {
                        verticalAlternatives.add(alternative);
                    }
                }
            }
        }
    }

    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new MatrixQuestionFragment();
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.MultiMatrix;
    }

    @Override
    public boolean validate(Context context, String answer, List<String> errorMessages)
    {
        if (!isRequired())
        {
            return true;
        }

        // Fetch number of required selections.

        int min = getMinimum();
        int max = getMaximum();
        Response response = parseResponse(answer);
        // Validation expects a non-null map here, because choices.get would fail on null.
        Map<String, List<String>> choices = response.getMatrixChoices();

        // Evaluate that enough and not too many alternatives have been selected. This is done once
        // per vertical alternative.

        for (Alternative alternative : getAlternatives(false))
        {
            // Comment rows are skipped, because they take text rather than column selections.
            if (alternative.isComment())
            {
                continue;
            }

            List<String> cols = choices.get(alternative.getAlternativeId());
            // Each row is checked on its own. A row with no entry fails even when min is 0.
            if (cols == null || cols.size() < min || (max > 0 && cols.size() > max))
            {
                if (max == min)
                {
                    errorMessages.add(context.getResources().
                            getQuantityString(R.plurals.select_exact, max, max));
                } else
                {
                    errorMessages.add(context.getResources().getQuantityString(
                            R.plurals.select_range, max, min, max));
                }
                // Stops at the first bad row, so at most one message is added.
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a list of JSON alternative, as parsed from the JSON during object creation.
     *
     * @param row if true, returns all the horizontal alternatives,
     *            otherwise returns the vertical alternatives.
     */
    public List<Alternative> getAlternatives(boolean row)
    {
        return row ? horizontalAlternatives : verticalAlternatives;
    }
}
