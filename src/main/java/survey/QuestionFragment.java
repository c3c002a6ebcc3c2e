package survey;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.data.DataLoader;
import se.evrivik.lib.menu.MfrApplication;

/**
 * Base of the fragments that show one survey question, children of SurveyFragment. It finds the
 * loaded survey and its question from the arguments, and reads and saves the question's answer.
 */
public abstract class QuestionFragment extends Fragment
{
	/**
	 * The loaded survey, or null when the survey loader holds no survey with the argument's
	 * publication id.
	 */
	protected Survey survey;

	private Question question;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		MfrApplication application = (MfrApplication) getActivity().getApplication();
		DataLoader<Survey> loader = DataLoader.getLoader(getActivity(), Survey.class, Survey.parser(), application.getStorage());
		List<Survey> items = loader.getItems();
		String publicationId = args.getString("se.evrivik.lib.esmaker.QuestionFragment.PublicationId");
		if (!items.isEmpty() && publicationId != null && publicationId.equals(items.get(0).getPublicationPublicId()))
		{
			survey = items.get(0);
			SurveyPage page = survey.findPageById(args.getInt("se.evrivik.lib.esmaker.QuestionFragment.PageNumber"));
			if (page != null)
			{
				question = page.findQuestion(args.getString("se.evrivik.lib.esmaker.QuestionFragment.QuestionId"));
			}
		}
	}

	public Question getQuestion()
	{
		return question;
	}

	/**
	 * The answer stored for this question, or null when there is none.
	 */
	protected String getSavedAnswer()
	{
		return survey.getLocalState(getActivity()).getAnswerFor(question);
	}

	/**
	 * The answer the views hold now, in the form Question.Response writes.
	 */
	protected String collectAnswers()
	{
		return getSavedAnswer();
	}

	/**
	 * Stores the views' answer with the survey's other answers.
	 */
	public void saveAnswers()
	{
		if (survey == null || question == null)
		{
			return;
		}
		SurveyResponses responses = survey.getLocalState(getActivity());
		responses.putAnswerFor(question, collectAnswers());
		responses.saveState(getActivity());
	}

	/**
	 * Called when a text field's keyboard was hidden.
	 */
	protected void onKeyboardHidden()
	{
	}
}
