/*
 * Builds a check box row for each alternative of a multi choice question, with an inline text
 * field for free text alternatives and a shared comment box for comment alternatives. It restores
 * all of them from the saved answer and turns them back into a response string. The checkBoxes and
 * editTexts maps, keyed by alternative ID, link the view building to collectAnswers and onPause.
 * Subclasses can change the row layout, how a row tap toggles and how a check is applied, through
 * getItemLayoutId, toggleCheck and checkButton. onCreate must store the question before
 * onCreateView runs.
 */
package survey;

import android.content.Context;
import android.os.Bundle;
import android.text.method.KeyListener;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that handles all questions of the multiple choice question variant.
 * The user can select multiple alternative answers for a question.
 */
public class MultiChoiceFragment extends QuestionFragment
{
    /**
     * Holds each alternative's row check box; comment alternatives have no entry.
     */
    protected final HashMap<String, CompoundButton> checkBoxes = new HashMap<>();
    /**
     * Holds both the inline free text inputs and the shared comment input, keyed by alternative
     * ID.
     */
    protected final HashMap<String, EditText> editTexts = new HashMap<>();
    private MultiChoiceQuestion question;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (question == null)
        {
            return null;
        }

        Question.Response answers = question.parseResponse(getSavedAnswer());
        View view = inflater.inflate(R.layout.answer_checkboxes, container, false);

        ViewGroup questionLayout = (ViewGroup) view.findViewById(R.id.alternatives);
        for (final Alternative alternative : question.getAlternatives())
        {
            // A free text comment alternative fills the single comment area in the layout instead
            // of getting a row.
            if (alternative.isFreeText() && alternative.isComment())
            { // This is a free-text field.
                ((TextView) view.findViewById(R.id.comment_label)).setText(alternative.getName());
                EditText commentInput = (EditText) view.findViewById(R.id.comment_input);
                commentInput.setText(answers.getFreeText(alternative.getAlternativeId()));
                if (survey.isReadOnly(getActivity()))
                {
                    commentInput.setKeyListener(null);
                }

                view.findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
                editTexts.put(alternative.getAlternativeId(), commentInput);
            } else
            {
                // The row layout comes from getItemLayoutId and must contain views with the ids
                // check, label and input.
                View item = inflater.inflate(getItemLayoutId(), questionLayout, false);
                questionLayout.addView(item);

                final CheckBox accept = (CheckBox) item.findViewById(R.id.check);
                ((TextView) item.findViewById(R.id.label)).setText(alternative.getName());
                if (alternative.isFreeText())
                {
                    final EditText input = (EditText) item.findViewById(R.id.input);
                    input.setText(answers.getFreeText(alternative.getAlternativeId()));
                    input.setVisibility(View.VISIBLE);
                    // The input's own key listener is kept in its tag, because editing is switched
                    // off by setting the listener to null and the checked-change listener below
                    // has to put it back.
                    input.setTag(input.getKeyListener());

                    if (survey.isReadOnly(getActivity()))
                    {
                        input.setKeyListener(null);
                    } else
                    {
                        // A confirmed single tap on the text field checks the row and opens the
                        // keyboard, so typing into a free text alternative also selects it.
                        final GestureDetector gestureDetector =
                                new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
                                {
                                    @Override
                                    public boolean onSingleTapConfirmed(MotionEvent event)
                                    {
                                        checkButton(accept);
                                        showKeyboard(input);
                                        return false;
                                    }
                                });

                        input.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View view, MotionEvent event)
                            {
                                gestureDetector.onTouchEvent(event);
                                // Returning false lets the EditText still handle the touch itself,
                                // for focus and cursor placement.
                                return false;
                            }
                        });

                        // Unchecking clears the key listener and hides the keyboard, so an
                        // unselected alternative cannot be typed into; checking brings back the
                        // listener saved in the tag.
                        accept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked)
                                {
                                    input.setKeyListener((KeyListener) input.getTag());
                                } else
                                {
                                    input.setKeyListener(null);
                                    hideKeyboard(input);
                                }
                            }
                        });
                    }

                    editTexts.put(alternative.getAlternativeId(), input);
                }

                if (!survey.isReadOnly(getActivity()))
                {
                    // Read-only rows get no click listener.
                    item.setOnClickListener(createRowClickListener(accept));
                }
                checkBoxes.put(alternative.getAlternativeId(), accept);

                if (answers.getChoices().contains(alternative.getAlternativeId()))
                {
                    // This runs after the change listener is attached, so restoring a saved choice
                    // also triggers onCheckedChanged.
                    checkButton(accept);
                }
            }
        }

        question.bindView(view, getActivity(), survey);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        for (EditText input : editTexts.values())
        {
            hideKeyboard(input);
        }
    }

    /**
     * Collects the text-fields and the selected checkboxes.
     */
    @Override
    protected String collectAnswers()
    {
        if (isDetached())
        {
            return "";
        } else
        {
            List<String> choices = new ArrayList<>();
            Map<String, String> freeTexts = new HashMap<>();
            // Looping over the question's alternatives, not the maps, keeps the choices in the
            // alternatives' order; a free text field's text is stored even when its box is
            // unchecked.
            for (Alternative alternative : question.getAlternatives())
            {
                CompoundButton box = checkBoxes.get(alternative.getAlternativeId());
                if (box != null && box.isChecked())
                {
                    choices.add(alternative.getAlternativeId());
                }
                EditText edit = editTexts.get(alternative.getAlternativeId());
                if (edit != null)
                {
                    freeTexts.put(alternative.getAlternativeId(), edit.getText().toString());
                }
            }
            return question.responseToString(new Question.Response(freeTexts, choices, null));
        }
    }

    protected void hideKeyboard(EditText input)
    {
        if (input != null && input.getWindowToken() != null)
        {
            InputMethodManager manager = (InputMethodManager)
                    (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            // The hide request is made, and onKeyboardHidden called, only for a field attached to
            // a window.
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            onKeyboardHidden();
        }
    }

    protected void showKeyboard(EditText input)
    {
        if (input != null && input.getWindowToken() != null)
        {
            // Focus is requested first so the forced soft keyboard opens for this field.
            input.requestFocus();
            ((InputMethodManager) input.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (survey != null)
        {
            // MultiChoiceQuestion.createFragment returns this class, so the cast matches the
            // question that created the fragment.
            question = (MultiChoiceQuestion) getQuestion();
        }
    }

    /**
     * Row clicks go through this method, so a subclass can change what tapping a row does.
     */
    protected void toggleCheck(CompoundButton check)
    {
        check.toggle();
    }

    /**
     * Creates a new listener for each row's check box; HpsFragment attaches these to its own rows
     * too.
     */
    protected View.OnClickListener createRowClickListener(final CheckBox checkBox)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleCheck(checkBox);
            }
        };
    }

    protected int getItemLayoutId()
    {
        return R.layout.answer_checkboxes_entry;
    }

    protected void checkButton(CompoundButton button)
    {
        // This only ever checks the button; it never unchecks other buttons.
        button.setChecked(true);
    }
}
