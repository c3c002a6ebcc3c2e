/*
 * Displays a comment-type question. onCreate takes the question from the inherited survey as a
 * CommentQuestion, and onCreateView inflates the comment layout and lets that question fill it.
 */
package survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CommentFragment extends QuestionFragment {

  private CommentQuestion commentQuestion;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    // There is no view when there is no question, as when the survey was null in onCreate.
    if (commentQuestion == null) {
      return null;
    } else {
      View view = inflater.inflate(LayoutRes.comment_fragment, container, false);
      commentQuestion.bindView(view, getActivity(), survey);
      return view;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (survey != null) {
      commentQuestion = (CommentQuestion) getQuestion();
    }
  }
}
