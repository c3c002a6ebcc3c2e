/*
 * Builds one labelled text field for each alternative of a free text question, fills each field
 * from the saved answer, and turns the fields back into a response string. onCreate has to run
 * with a survey set so the question is stored; without it onCreateView returns null and no fields
 * exist. The fields are kept in inputs, keyed by alternative ID. collectAnswers reads that map to
 * build a Response holding only free text, and onPause uses it to hide the soft keyboard.
 */
package survey;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for answering a free text question.
 */
public class FreeTextFragment extends QuestionFragment
{
    /**
     * Answer fields for each alternative.
     */
    protected final HashMap<String, EditText> inputs = new HashMap<>();
    /**
     * Set in onCreate only when survey is non-null; while it is null the fragment shows no view.
     */
    private FreeTextQuestion question;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (question == null)
        {
            return null;
        }

        Question.Response answer = question.parseResponse(getSavedAnswer());
        View view = inflater.inflate(R.layout.answer_texts, container, false);
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.alternatives);

        // With one alternative, its field becomes a six-line, top-aligned, multi-line box; with
        // two or more, every field is a single line.
        boolean multipleFields = (question.getAlternatives().size() > 1);

        // Create a field per alternative

        for (Alternative alternative : question.getAlternatives())
        {
            View entry = inflater.inflate(R.layout.answer_text_entry, layout, false);
            // The entry is inflated without attaching it and then added, so it gets the parent's
            // layout params while the label and input are still looked up inside the entry itself.
            layout.addView(entry);

            String name = alternative.getName();
            TextView nameView = (TextView) entry.findViewById(R.id.label);
            if (alternative.isRequired())
            {
                // The required format is applied before the emptiness check below, so that check
                // sees the formatted text rather than the raw name.
                name = getString(R.string.required_format, name);
            }

            if (!TextUtils.isEmpty(name))
            {
                nameView.setText(name);
                nameView.setVisibility(View.VISIBLE);
            } else
            {
                // GONE rather than INVISIBLE, so an unnamed field leaves no empty label space
                // above it.
                nameView.setVisibility(View.GONE);
            }

            EditText input = (EditText) entry.findViewById(R.id.input);
            if (multipleFields)
            {
                input.setLines(1);
                input.setInputType(InputType.TYPE_CLASS_TEXT |
                                   InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            } else
            {
                input.setLines(6);
                input.setGravity(Gravity.TOP);
                input.setInputType(InputType.TYPE_CLASS_TEXT |
                                   InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                                   InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            String text = answer.getFreeText(alternative.getAlternativeId());
            input.setText(text);

            if (survey.isReadOnly(getActivity()))
            {
                // Removing the key listener stops typing but still shows the restored text.
                input.setKeyListener(null);
            }

            // The alternative ID is the key that collectAnswers writes into the response map,
            // matching what getFreeText read above.
            inputs.put(alternative.getAlternativeId(), input);
        }

        question.bindView(view, getActivity(), survey);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        for (EditText input : inputs.values())
        {
            // A field with no window token is not attached to a window, so there is no keyboard to
            // hide for it.
            if (input != null && input.getWindowToken() != null)
            {
                InputMethodManager manager = (InputMethodManager)
                        (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected String collectAnswers()
    {
        // When isDetached() is true the answer is stored as empty, and empty answers are skipped at
        // submission.
        if (isDetached())
        {
            return "";
        } else
        {
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<String, EditText> entry : inputs.entrySet())
            {
                // Every field is stored, including empty ones; FreeTextQuestion.validate treats an
                // empty text as a missing required field.
                map.put(entry.getKey(), entry.getValue().getText().toString());
            }
            return question.responseToString(new Question.Response(map, null, null));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (survey != null)
        {
            // The cast relies on the survey's question for this fragment being a FreeTextQuestion,
            // whose createFragment returns this class.
            question = (FreeTextQuestion) getQuestion();
        }
    }
}
