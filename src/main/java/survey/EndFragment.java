package survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * End page of the survey: the survey's name and the hint to submit the answers.
 */
public class EndFragment extends QuestionFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutRes.summary_fragment, container, false);
    TextView message = view.findViewById(IdRes.message);
    if (survey != null) {
      ((TextView) view.findViewById(IdRes.title)).setText(survey.getName());
      message.setText(StringRes.end_message);
    } else {
      message.setText(StringRes.esmaker__summary_unavailable_message);
    }
    return view;
  }
}
