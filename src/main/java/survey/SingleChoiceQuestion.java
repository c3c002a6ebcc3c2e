/*
 * Validates one-choice and drop-down questions on the parsed response's choice list, supplies the
 * chosen alternative's name for title substitution, and opens them in SingleChoiceMatrixFragment.
 */
package survey;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-choice and drop-down questions, answered with exactly one choice.
 */
public class SingleChoiceQuestion extends MultiChoiceQuestion
{

    @Override
    public boolean validate(final Context c, final String responseData, final List<String> errors)
    {
        // A question that is not required passes with any number of choices.
        if (!isRequired())
            return true;

        final Response response = parseResponse(responseData);

        // Exactly one choice passes. Both zero and two or more add the StringRes.select_one message.
        if (response.getChoices().size() == 1)
            return true;

        errors.add(c.getString(StringRes.select_one));
        return false;
    }

    @Override
    protected String getSelectedChoiceText(String responseData)
    {
        // Only the first choice is used; with no choice, null is returned and formatTitle puts an
        // empty string in place of "[text]".
        Response response =  parseResponse(responseData);
        if(response.getChoices().isEmpty())
            return null;
        Alternative choice = findAlternative(response.getChoices().get(0));
        return choice.getName();
    }

    public SingleChoiceQuestion(final JSONObject json) throws JSONException
	{
		super(json);
	}
	
	@Override
	public QuestionFragment createFragment(final Bundle args)
	{
		return new SingleChoiceMatrixFragment();
	}

	@Override
	public QuestionType getType()
	{
		return QuestionType.OneChoice;
	}
}
