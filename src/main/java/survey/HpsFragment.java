/*
 * Builds the answer view for an HpsQuestion: a single choice scale with optional left and right
 * flag texts, an optional extra alternative and an optional comment box. Check boxes and the
 * comment input go into the inherited checkBoxes and editTexts maps, keyed by alternative ID,
 * where the inherited answer collection reads them. Row taps go through the inherited
 * createRowClickListener, and saved choices are applied through checkButton. onCreate must store
 * the cast question first, or onCreateView returns null.
 */
package survey;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class HpsFragment extends SingleChoiceMatrixFragment
{
    private HpsQuestion hpsQuestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (hpsQuestion == null)
        {
            return null;
        }

        Question.Response answer = hpsQuestion.parseResponse(getSavedAnswer());
        View view = inflater.inflate(R.layout.answer_hps, container, false);

        // When a flag is null or empty, the flag view keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(hpsQuestion.getLeftFlag()))
        {
            ((TextView) view.findViewById(R.id.left_flag)).setText(hpsQuestion.getLeftFlag());
        }

        if (!TextUtils.isEmpty(hpsQuestion.getRightFlag()))
        {
            ((TextView) view.findViewById(R.id.right_flag)).setText(hpsQuestion.getRightFlag());
        }

        ViewGroup container2 = (ViewGroup) view.findViewById(R.id.alternatives);
        for (Alternative alternative : hpsQuestion.getAlternatives())
        {
            // The layout has a single comment area, so every comment alternative writes its label
            // and text into that same input.
            if (alternative.isFreeText() && alternative.isComment())
            { // This is a free-text comment.
                ((TextView) view.findViewById(R.id.comment_label)).setText(alternative.getName());
                EditText commentInput = (EditText) view.findViewById(R.id.comment_input);
                commentInput.setText(answer.getFreeText(alternative.getAlternativeId()));
                view.findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
                editTexts.put(alternative.getAlternativeId(), commentInput);
            } else
            { // This is an alternative.

                View itemView;
                // The extra alternative uses a fixed view already in the layout and makes it
                // visible, instead of adding a row to the scale.
                if (alternative.isHpsExtraAlternative())
                {
                    itemView = view.findViewById(R.id.extra_alternative);
                    itemView.setVisibility(View.VISIBLE);
                } else
                {
                    // Ordinary alternatives become rows appended in the order of the question's
                    // alternatives.
                    itemView = inflater.inflate(R.layout.answer_hps_entry, container2, false);
                    container2.addView(itemView);
                }

                final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.check);
                // Label only the extra alternative, or all alternatives when the scale is shown.
                if (alternative.isHpsExtraAlternative() || hpsQuestion.isShowScale())
                {
                    TextView labelView = (TextView) itemView.findViewById(R.id.label);
                    labelView.setText(alternative.getName());
                }

                if (!survey.isReadOnly(getActivity()))
                {
                    // In read-only mode rows get no click listener, so the restored selection
                    // cannot change.
                    itemView.setOnClickListener(createRowClickListener(checkBox));
                }
                checkBoxes.put(alternative.getAlternativeId(), checkBox);

                if (answer.getChoices().contains(alternative.getAlternativeId()))
                {
                    // A saved choice is restored only when the answer's choice list contains this
                    // alternative's ID.
                    checkButton(checkBox);
                }
            }
        }

        hpsQuestion.bindView(view, getActivity(), survey);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (survey != null)
        {
            // The cast relies on HpsQuestion.createFragment returning this fragment type.
            hpsQuestion = (HpsQuestion) getQuestion();
        }
    }
}
