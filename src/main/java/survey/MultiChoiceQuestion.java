package survey;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete multiple choice question class.
 * Has a list of alternatives selectable by using checkboxes in the UI.
 */

public class MultiChoiceQuestion extends Question
{
    private final List<Alternative> alternatives = new ArrayList<>();

    public MultiChoiceQuestion(JSONObject json) throws JSONException
    {
        super(json);
        JSONArray list = json.optJSONArray("Alternatives");
        if (list != null)
        {
            for (int i = 0; i < list.length(); ++i)
            {
                JSONObject jsonAlternative = list.getJSONObject(i);
                Alternative alternative = new Alternative(jsonAlternative);
                // Inactive alternatives are dropped while parsing, so they are never shown,
                // validated or looked up.
                if (alternative.isActive())
                {
                    alternatives.add(alternative);
                }
            }
        }
    }

    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new MultiChoiceFragment();
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.MultiChoice;
    }

    /**
     * Validates this question.
     *
     * @param answer Answer given by the participant.
     * @return false if the answer is not a valid response.
     */
    @Override
    public boolean validate(Context context, String answer, List<String> errorMessages)
    {
        // An optional question always passes, even if it has more choices than the maximum.
        if (!isRequired())
        {
            return true;
        }

        int min = getMinimum();
        int max = getMaximum();

        Response response = parseResponse(answer);
        List<String> choices = response.getChoices();
        // A maximum of 0 or less means there is no upper limit. For example, min 1 and max 3
        // rejects 0 or 4 choices.
        if (choices.size() < min || (max > 0 && choices.size() > max))
        {
            // When min equals max, the "exact" message is used, for example "select 2".
            if (max == min)
            {
                errorMessages.add(
                        context.getResources().getQuantityString(R.plurals.select_exact, max, max));
            } else
            {
                errorMessages.add(context.getResources().getQuantityString(
                        R.plurals.select_range, max, min, max));
            }
            return false;
        }

        return true;
    }

    /**
     * Returns the alternative with the given ESMaker-ID, or null.
     */
    public Alternative findAlternative(String alternativeId)
    {
        for (Alternative alternative : getAlternatives())
        {
            // This throws a NullPointerException if any alternative has a null ID.
            if (alternative.getAlternativeId().equals(alternativeId))
            {
                return alternative;
            }
        }

        return null;
    }

    /**
     * Returns a list of JSON alternative, as parsed from the JSON during object creation.
     */
    public List<Alternative> getAlternatives()
    {
        return alternatives;
    }
}
