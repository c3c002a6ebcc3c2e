/*
 * Shows the survey's start page: its name, description and a start message. Without a survey it
 * shows an unavailable message and clears the description.
 */
package survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SummaryFragment extends QuestionFragment {

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    View view = inflater.inflate(LayoutRes.summary_fragment, container, false);
    TextView name = view.findViewById(IdRes.title);
    TextView description = view.findViewById(IdRes.description);
    TextView summary = view.findViewById(IdRes.message);
    if (survey != null) {
      name.setText(survey.getName());
      description.setText(survey.getDescription());
      summary.setText(StringRes.esmaker__summary_start_message);
    } else {
      description.setText(null);
      summary.setText(StringRes.esmaker__summary_unavailable_message);
    }
    return view;
  }
}
