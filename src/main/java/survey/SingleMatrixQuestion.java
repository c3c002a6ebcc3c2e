package survey;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matrix question where each row takes one column.
 */
public class SingleMatrixQuestion extends MultiMatrixQuestion
{
    public SingleMatrixQuestion(JSONObject json) throws JSONException
    {
        super(json);
    }

    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new SingleMatrixFragment();
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.SingleMatrix;
    }
}
