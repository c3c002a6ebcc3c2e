/*
 * A single choice question read from JSON that also carries the texts and scale switch from the
 * HpsSetting object and opens an HpsFragment to answer it.
 */
package survey;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.JsonUtils;

/**
 * JSON single-choice based question with optional left and right flags
 * and an optional scale.
 */
public class HpsQuestion extends SingleChoiceQuestion
{
    private String leftFlag;
    private String rightFlag;
    private boolean showScale;

    public HpsQuestion(JSONObject json) throws JSONException
    {
        super(json);

        final JSONObject setting = json.optJSONObject("HpsSetting");

        // Without HpsSetting, both flags stay null and showScale stays false; HpsFragment tests
        // the flags with TextUtils.isEmpty.
        if (setting != null)
        {
            setLeftFlag(JsonUtils.getStringOrNull(setting, "LeftFlag"));
            setRightFlag(JsonUtils.getStringOrNull(setting, "RightFlag"));
            // A missing ShowScale key defaults to false.
            setShowScale(setting.optBoolean("ShowScale", false));
        }
    }

    public String getLeftFlag()
    {
        return leftFlag;
    }

    public String getRightFlag()
    {
        return rightFlag;
    }

    public boolean isShowScale()
    {
        return showScale;
    }

    public void setLeftFlag(String leftFlag)
    {
        this.leftFlag = leftFlag;
    }

    public void setRightFlag(String rightFlag)
    {
        this.rightFlag = rightFlag;
    }

    public void setShowScale(boolean showScale)
    {
        this.showScale = showScale;
    }

    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new HpsFragment();
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.HPS;
    }
}
