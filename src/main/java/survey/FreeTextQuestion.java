package survey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a free text question. Uses the base classes Alternative list to define a set of interactive fields
 * asking for the question text as well.
 */

public class FreeTextQuestion extends MultiChoiceQuestion
{
    public FreeTextQuestion(JSONObject json) throws JSONException
    {
        super(json);
    }

    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new FreeTextFragment();
    }

    /**
     * Validate that all handled texts fields has been commented if they are marked as "required".
     *
     * @param answer the result string for a question made with the responseToString method.
     */
    @Override
    public boolean validate(Context context, String answer, List<String> result)
    {
        Map<String, String> freeTextMap = parseResponse(answer).getFreeTextMap();

        // Evaluate that all required fields has been filled.

        for (Alternative alternative : getAlternatives())
        {
            // An alternative passes when it is optional, or when its text is non-empty. A required
            // field with an empty text fails.
            if (!alternative.isRequired() ||
                    !TextUtils.isEmpty(freeTextMap.get(alternative.getAlternativeId())))
            {
                continue;
            }

            // The plural message is chosen by how many fields the question shows, not by how many
            // are missing.
            if (getAlternatives().size() > 1)
            {
                result.add(context.getString(R.string.required_fields_missing));
            } else
            {
                result.add(context.getString(R.string.required_field_missing));
            }
            // Stops at the first missing required field, so at most one message is added.
            return false;
        }

        return true;
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.FreeText;
    }
}
