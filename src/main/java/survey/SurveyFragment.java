/*
 * Runs a survey screen. It loads the survey for the publication id in its arguments, adds a
 * summary start page and an end page, walks the questions one at a time in a child fragment
 * container, and finally posts the answers. SequenceNavigator turns the pages and the saved
 * single-choice answers into a flat list of positions; it is rebuilt before each move because an
 * answer can change the route. Each shown question is pushed on the child back stack, so stepping
 * back pops it. The submit result and the reset dialog's choice both come back through
 * onActivityResult.
 */
package survey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONException;

import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.HttpClient;
import app.data.LoadCallback;
import app.data.LoadListener;
import app.log.Logger;
import app.support.RequestCodeRegistry;
import se.evrivik.lib.esmaker.EsMakerPlugin;
import se.evrivik.lib.menu.CompanyHttpClient;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.TaskHelperFragment;

public class SurveyFragment extends PluginFragmentBase<EsMakerPlugin> {

  /**
   * Both request codes come from RequestCodeRegistry by name, and onActivityResult uses them to
   * tell the reset dialog's answer from the submit task's result.
   */
  private static final int RESET_REQUEST_CODE =
      RequestCodeRegistry.codeFor("se.evrivik.lib.esmaker.SurveyFragment.ResetSurvey");

  private static final int SUBMIT_REQUEST_CODE =
      RequestCodeRegistry.codeFor("se.evrivik.lib.esmaker.SurveyFragment.Submit");

  /**
   * Identifies this fragment to the task helper. It is written to the saved state and passed to
   * createClientId on recreation, so the same id carries over.
   */
  private TaskHelperFragment.TaskClientId taskKey;
  private SequenceNavigator navigator;

  /**
   * The listener for callbacks when the survey is loaded.
   */
  private LoadListener<Survey> loadCallback;

  private Survey survey;
  /**
   * Read from the plugin in onCreate and given to survey.allowsRowCount; a survey that fails that
   * check is rejected as unsupported.
   */
  private int surveyVersion;
  /**
   * Passed to each question fragment in its arguments.
   */
  private int matrixMaxHeaderLength;
  /**
   * loginUri is where SubmitTask posts the answers and surveyUri is where the survey is fetched;
   * both are built in onCreate from string resources and plugin settings.
   */
  private Uri loginUri;
  private Uri surveyUri;

  private View rootView;
  private ScrollView scrollView;
  private View previousButton;
  private View nextButton;
  private View submitButton;
  private ProgressBar progressBar;

  /**
   * True when the fragment has downloaded or loaded from cache the survey resource.
   */
  private boolean surveyLoaded;

  /**
   * Set when the view is recreated from saved state, and again after a reset. refreshView clears
   * it and skips showing the current question once, because the child fragment manager brings its
   * own fragments back.
   */
  private boolean restoring;

  /**
   * Blocks a second submit while one is being validated or is running. It is cleared when
   * validation fails, when building the body fails, or when the submit result comes back.
   */
  private boolean submitting;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    restoring = savedInstanceState != null;
    rootView = inflater.inflate(LayoutRes.survey_fragment, container, false);
    scrollView = rootView.findViewById(IdRes.scroll_view);
    previousButton = rootView.findViewById(IdRes.previous_button);
    nextButton = rootView.findViewById(IdRes.next_button);
    previousButton.setOnClickListener(createPreviousListener());
    nextButton.setOnClickListener(createNextListener());
    submitButton = rootView.findViewById(IdRes.submit_button);
    progressBar = rootView.findViewById(IdRes.progress_bar);
    // Does nothing until the survey has loaded. onSurveyLoaded also calls refreshView, so
    // whichever of the two comes last fills the view.
    refreshView();
    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // onPause detaches and onResume reattaches this fragment with the task helper, both under
    // taskKey.
    getNavigationConfig().detachFragment(this, taskKey);
  }

  @Override
  public void onResume() {
    super.onResume();
    getNavigationConfig().attachFragment(this, taskKey);
  }

  @Override
  public void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    // Saves the client id and the navigator's index; onCreate reads both back through
    // createClientId and the SequenceNavigator constructor.
    getNavigationConfig().writeClientId(outstate, taskKey);
    navigator.saveState(outstate);
  }

  @Override
  protected void exitFragment() {
    super.exitFragment();
    unbindTask();
  }

  /**
   * While there is a previous position, it steps back and returns true. On the first position it
   * drops any task result for taskKey and returns false.
   */
  @Override
  public boolean isImmersive() {
    boolean result = true;
    if (navigator.hasPrevious()) {
      navigate(false);
    } else {
      result = false;
      unbindTask();
    }
    return result;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The reset dialog sends RESULT_OK only from its reset button. The answers are then cleared
    // and the view refreshed, but because restoring is set, the shown question is not replaced.
    if (requestCode == RESET_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        saveResponse();
        restoring = true;
        refreshView();
      }
    } else if (requestCode == SUBMIT_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        // SubmitTask puts the request's result under this extra, and handleSubmitResult treats
        // null as a failure.
        handleSubmitResult(data.getStringExtra("SendTaskExtraLoginResultJson"));
        submitting = false;
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // The publication id selects the survey in the fetch URI and is compared with a cached survey
    // on restore.
    final String publicationPublicId = args.getString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId");
    EsMakerPlugin plugin = getPlugin();
    // Without the plugin there are no URIs to build, so the fragment leaves at once and the rest
    // of the setup is skipped.
    if (plugin == null) {
      exitFragment();
      return;
    }
    taskKey = getNavigationConfig().createClientId(savedInstanceState);

    // The fetch format gets the base URL, API key, portal key and publication id; the submit
    // format below gets only the first three.
    surveyUri = Uri.parse(
        getString(
            StringRes.esmaker__survey_fetch_uri,
            plugin.getBaseUrl(),
            plugin.getApiKey(),
            plugin.getPortalKey(),
            publicationPublicId
        )
    );

    loginUri = Uri.parse(
        getString(
            StringRes.survey_submit_uri,
            plugin.getBaseUrl(),
            plugin.getApiKey(),
            plugin.getPortalKey()
        )
    );

    navigator = new SequenceNavigator(getActivity(), savedInstanceState);
    surveyVersion = plugin.getMatrixMaxHorizontalAlternatives();
    matrixMaxHeaderLength = plugin.getMatrixMaxHeaderLength();
    // A restored fragment may reuse the survey the loader already holds.
    loadSurvey(savedInstanceState != null);
  }

  private void unbindTask() {
    getNavigationConfig().removeTaskResult(taskKey);
  }

  private View.OnClickListener createNextListener() {
    return new View.OnClickListener() {
      public void onClick(View view) {
        navigate(true);
      }
    };
  }

  private View.OnClickListener createPreviousListener() {
    return new View.OnClickListener() {
      public void onClick(View view) {
        navigate(false);
      }
    };
  }

  /**
   * Submitting checks the shown page first, then every question on the current route against its
   * saved answer, and posts only when all of them pass.
   */
  private View.OnClickListener createSubmitListener() {
    return new View.OnClickListener() {
      public void onClick(View view) {
        if (!submitting) {
          java.util.ArrayList<String> messages;

          submitting = true;
          // The question container holds the fragment for the current position.
          QuestionFragment fragment = (QuestionFragment) getChildFragmentManager().findFragmentById(IdRes.question_container);
          messages = new ArrayList<String>();
          Question question = fragment.getQuestion();
          Context context = getActivity();
          if (question.validate(context, fragment.collectAnswers(), messages)) {
            fragment.saveAnswers();
            // The route is rebuilt after saving, because the current answer can change which pages
            // it takes.
            navigator.buildPositions(survey);
            for (Question q : navigator.getQuestions()) {
              SurveyResponses responses = survey.getLocalState(context);
              String answer = responses.getAnswerFor(q);
              // On the first invalid answer the navigator moves forward until it reaches that
              // question. A page switch can have put it behind the current index: the navigator
              // then first steps back to just before it.
              if (!q.validate(context, answer, messages)) {
                // Each step back is paired with a pop, so the back stack keeps one entry per
                // position up to the index.
                while (navigator.getQuestions().indexOf(q) <= navigator.index) {
                  navigator.previous();
                  getChildFragmentManager().popBackStack();
                }
                // Move forward to the first question that failed validation
                while (q != navigator.next()) {
                  showCurrentQuestion();
                }
                updateNavigationButtons();
                updateProgress();
                showCurrentQuestion();
                showErrors(messages);
                submitting = false;
                return;
              }
            }

            SurveyResponses responses = survey.getLocalState(getActivity());
            // Unchosen free-text alternatives get empty text before the answers are stored and
            // serialized.
            fillDefaultChoices(responses);
            responses.saveState(getActivity());
            // On success, submitting stays set until onActivityResult. A failure to build the body
            // has already shown the error toast.
            if (!submitResponse(responses)) {
              submitting = false;
            }
          } else {
            showErrors(messages);
            submitting = false;
          }
        }
      }
    };
  }

  /**
   * A non-null result counts as success: the local answers are marked submitted and saved, and the
   * fragment exits. Null only logs and shows an error toast, which leaves the fragment open.
   */
  private void handleSubmitResult(String result) {
    Context context = getActivity();
    if (result != null) {
      SurveyResponses responses = survey.getLocalState(context);
      responses.setSubmitted(true);
      responses.saveState(context);
      Toast.makeText(context, StringRes.esmaker__submit_success_message, Toast.LENGTH_LONG).show();
      exitFragment();
    } else {
      Logger.error("Error submitting survey response");
      Toast.makeText(context, StringRes.esmaker__submit_error_message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * On a restore, the loader's first cached item is used directly when its publication id matches
   * the arguments. In every other case, whatever the loader is doing is cancelled, a
   * cache-or-server load starts, and the shared listener handles the result.
   */
  private void loadSurvey(boolean savedInstanceState) {
    MfrApplication application = (MfrApplication) getActivity().getApplication();
    CompanyHttpClient httpClient = application.getStorage();
    DataLoader loader = DataLoader.getLoader(getActivity(), Survey.class, Survey.parser(), httpClient);
    boolean invokeCallback = true;

    if (savedInstanceState) {
      List cached = loader.getItems();
      if (!cached.isEmpty()) {
        Survey item = (Survey) cached.get(0);
        String id = getArguments().getString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId");
        if (id.equals(item.getPublicationPublicId())) {
          invokeCallback = false;
          onSurveyLoaded(item);
        }
      }
    }

    if (invokeCallback) {
      loader.cancel();
      loader.load(surveyUri, CachePolicy.CacheOrServer);
      loader.addListener(getLoadCallback());
    }
  }

  /**
   * Every fragment except the start summary goes on the back stack. The summary is therefore the
   * base that popping returns to, and it is never popped off itself.
   */
  private void showQuestion(QuestionFragment fragment, Bundle args) {
    args.putString(
        "se.evrivik.lib.esmaker.QuestionFragment.PublicationId",
        getArguments().getString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId")
    );
    fragment.setArguments(args);
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(IdRes.question_container, fragment);
    if (!(fragment instanceof SummaryFragment)) {
      transaction.addToBackStack(null);
    }
    transaction.commit();
  }

  /**
   * The listener is created once and reused, so repeated loads add the same listener object.
   */
  private LoadListener<Survey> getLoadCallback() {
    if (loadCallback == null) {
      loadCallback = new LoadCallback<Survey>() {
        @Override
        public void onSuccess(java.util.List<Survey> items) {
          Survey survey = null;
          if (!items.isEmpty()) {
            survey = items.get(0);
          }
          // An empty result list passes null: onSurveyLoaded then tells the survey is unavailable.
          onSurveyLoaded(survey);
        }
      };
    }
    return loadCallback;
  }

  /**
   * The start and end pages each hold one StartQuestion that wraps a fixed fragment; their page
   * numbers are the int minimum and maximum.
   */
  private static SurveyPage startPage() {
    SurveyPage sp = new SurveyPage(Integer.MIN_VALUE);
    sp.getQuestions().add(new StartQuestion(new SummaryFragment()));
    return sp;
  }

  private static SurveyPage endPage() {
    SurveyPage sp = new SurveyPage(Integer.MAX_VALUE);
    sp.getQuestions().add(new StartQuestion(new EndFragment()));
    return sp;
  }

  /**
   * There are three outcomes: no survey exits with a toast, a survey failing allowsRowCount exits
   * with a dialog, and any other survey gets its start and end pages and is shown.
   */
  private void onSurveyLoaded(Survey survey) {
    if (survey == null) {
      Toast.makeText(getActivity(), StringRes.esmaker__summary_unavailable_message, Toast.LENGTH_LONG).show();
      exitFragment();
    } else if (!survey.allowsRowCount(surveyVersion)) {
      showUnsupported();
      exitFragment();
    } else {
      this.survey = survey;
      survey.setFirstPage(startPage());
      survey.setLastPage(endPage());
      surveyLoaded = true;
      refreshView();
      // Only surveys that allow more than one answer per computer offer a reset after a submit;
      // the choice arrives later through onActivityResult.
      if (!survey.isOnlyOneAnswerPerComputer() && survey.hasSubmitted(getActivity())) {
        confirmReset();
      }
      // A survey with no saved answers gets a fresh started state right away.
      if (!survey.hasAnswerSaved(getActivity())) {
        saveResponse();
      }
    }
  }

  /**
   * Clears every stored answer before marking the survey started and saving; this serves both a
   * first start and a reset.
   */
  private void saveResponse() {
    SurveyResponses responses = survey.getLocalState(getActivity());
    responses.reset();
    responses.setStarted(true);
    responses.saveState(getActivity());
  }

  private void scrollToTop() {
    if (scrollView != null) {
      scrollView.scrollTo(0, 0);
    }
  }

  /**
   * Returns true once the task has started, and the body lists the answers along the current
   * route. A JSON or number format error is logged and reported like a failed submit, and false
   * tells the caller to clear submitting.
   */
  private boolean submitResponse(SurveyResponses responses) {
    MfrApplication application = (MfrApplication) getActivity().getApplication();
    try {
      String body = responses.toSubmissionJson(navigator.getQuestions(), survey.getPublicationId());
      SubmitTask task = new SubmitTask(
          application, getNavigationConfig(), taskKey, loginUri, body
      );
      task.execute();
      return true;
    } catch (JSONException | NumberFormatException ex) {
      Logger.error("Error building survey response body", ex);
      handleSubmitResult(null);
      return false;
    }
  }

  private void showErrors(ArrayList<String> messages) {
    Bundle args = new Bundle();
    args.putStringArrayList("se.evrivik.lib.esmaker.ErrorDialogFragment.Messages", messages);
    ErrorDialog dialog = new ErrorDialog();
    dialog.setArguments(args);
    dialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
  }

  /**
   * A placeholder question for the start and end pages. It accepts any response, has type Unknown,
   * and returns the same fragment instance on every createFragment call, ignoring the arguments.
   */
  private static class StartQuestion extends Question {

    private final QuestionFragment fragment;

    public StartQuestion(QuestionFragment fragment) {
      this.fragment = fragment;
      setId("");
    }

    @Override
    public boolean validate(Context context, String response, List<String> errors) {
      return true;
    }

    @Override
    public QuestionFragment createFragment(Bundle args) {
      return fragment;
    }

    @Override
    public QuestionType getType() {
      return QuestionType.Unknown;
    }
  }

  /**
   * Only OneChoice and MultiChoice questions are changed, and both are cast to
   * MultiChoiceQuestion.
   */
  private void fillDefaultChoices(SurveyResponses responses) {
    for (Question question : navigator.getQuestions()) {
      switch (question.getType()) {
        case OneChoice:
        case MultiChoice:
          fillDefaultChoice(responses, (MultiChoiceQuestion) question);
          break;
        default:
          break;
      }
    }
  }

  private void fillDefaultChoice(SurveyResponses responses, MultiChoiceQuestion question) {
    String ar = responses.getAnswerFor(question);
    Question.Response response = question.parseResponse(ar);
    List<String> choices = response.getChoices();
    Map<String, String> freetexts = response.getFreeTextMap();
    // A free-text alternative that is neither a comment nor chosen gets an empty text entry, which
    // replaces any text already under its id; chosen ones keep their text. For example, with
    // choices [a] and free-text alternatives a and b, only b is set to empty.
    for (Alternative a : question.getAlternatives()) {
      if (a.isFreeText() && !a.isComment()) {
        if (!choices.contains(a.getAlternativeId())) {
          freetexts.put(a.getAlternativeId(), "");
        }
      }
    }
    // The changed response is written back in its string form.
    responses.putAnswerFor(question, question.responseToString(response));
  }

  /**
   * Builds the arguments for the current position and shows a new fragment for it; it does nothing
   * before the survey is loaded.
   */
  private void showCurrentQuestion() {
    if (survey == null) {
      return;
    }
    SurveyPage page = navigator.getCurrentPage();
    Question question = navigator.getCurrentQuestion();
    Bundle args = new Bundle();
    args.putInt("se.evrivik.lib.esmaker.QuestionFragment.PageNumber", page.getPageNumber());
    args.putString("se.evrivik.lib.esmaker.QuestionFragment.QuestionId", question.getId());
    args.putInt(
        "se.evrivik.lib.esmaker.QuestionFragment.MatrixMaxHeaderLength",
        matrixMaxHeaderLength
    );
    QuestionFragment fragment = question.createFragment(args);
    showQuestion(fragment, args);
  }

  /**
   * The dialog reports back through setTargetFragment and RESET_REQUEST_CODE.
   */
  private void confirmReset() {
    ResetSurveyDialog dialog = new ResetSurveyDialog();
    dialog.setTargetFragment(this, RESET_REQUEST_CODE);
    dialog.show(getActivity().getSupportFragmentManager(), "ResetSurveyDialog");
  }

  private void showUnsupported() {
    new UnsupportedSurveyDialog().show(getActivity().getSupportFragmentManager(), "UnsupportedSurveyDialog");
  }

  private void updateNavigationButtons() {
    previousButton.setEnabled(navigator.hasPrevious());
    nextButton.setEnabled(navigator.hasNext());
  }

  /**
   * Moving forward first validates the shown answers and, if they fail, stays put and shows an
   * error dialog; moving back skips the check. Either way the answers are saved and the route
   * rebuilt before the index moves. Forward shows a new fragment, while back pops the last one
   * instead of rebuilding it.
   */
  private void navigate(boolean forward) {
    QuestionFragment fragment = (QuestionFragment) getChildFragmentManager().findFragmentById(IdRes.question_container);
    if (forward) {
      java.util.ArrayList<String> messages = new ArrayList<String>();
      if (!fragment.getQuestion().validate(getActivity(), fragment.collectAnswers(), messages)) {
        showErrors(messages);
        return;
      }
    }
    fragment.saveAnswers();
    navigator.buildPositions(survey);
    if (forward) {
      navigator.next();
    } else {
      navigator.previous();
    }
    updateNavigationButtons();
    updateProgress();
    if (forward) {
      showCurrentQuestion();
    } else {
      getChildFragmentManager().popBackStack();
    }
    scrollToTop();
  }

  private void updateProgress() {
    progressBar.setProgress(navigator.getProgress());
  }

  /**
   * Runs only when the survey is loaded and the view exists. Each run sets the submit listener and
   * enables submit only if the survey has not been submitted. It then rebuilds the route before
   * updating the buttons and progress.
   */
  private void refreshView() {
    if (surveyLoaded && (rootView != null)) {
      if (survey != null) {
        submitButton.setOnClickListener(createSubmitListener());
        submitButton.setEnabled(!survey.hasSubmitted(getActivity()));
        navigator.buildPositions(survey);
      }
      updateNavigationButtons();
      updateProgress();
      if (restoring) {
        restoring = false;
      } else {
        showCurrentQuestion();
      }
    }
  }

  /**
   * Posts the body off the main thread. Being a static class, it holds no reference to the
   * fragment, and the result goes back through the task helper under the client id and
   * SUBMIT_REQUEST_CODE.
   */
  private static class SubmitTask extends AsyncTask<Void, Void, String> {

    private final MfrApplication app;
    private final TaskHelperFragment taskHelper;
    private final TaskHelperFragment.TaskClientId clientId;
    private final Uri uri;
    private final String body;

    public SubmitTask(
        MfrApplication app,
        TaskHelperFragment taskHelper,
        TaskHelperFragment.TaskClientId clientId,
        Uri uri,
        String body
    ) {
      this.app = app;
      this.taskHelper = taskHelper;
      this.clientId = clientId;
      this.uri = uri;
      this.body = body;
    }

    @Override
    protected String doInBackground(Void... params) {
      CompanyHttpClient httpClient = app.getStorage();
      HttpClient client = new HttpClient(httpClient);
      // Returns whatever the request gives back, and onPostExecute passes it on unchanged.
      return client.execute(client.createRequest(uri, body));
    }

    @Override
    protected void onPreExecute() {
      taskHelper.showBusyDialogRes(StringRes.esmaker__submitting_message, clientId, null);
    }

    @Override
    protected void onPostExecute(String result) {
      try {
        Intent data = new Intent();
        data.putExtra(
            "SendTaskExtraLoginResultJson", result
        );
        taskHelper.deliverResult(clientId, SUBMIT_REQUEST_CODE, Activity.RESULT_OK, data);
      } finally {
        taskHelper.dismissBusyDialog(clientId, null);
      }
    }
  }

  /**
   * Holds the route through the survey as a flat list of page and question positions, plus the
   * current index into that list. The index is restored from saved state, but the list is rebuilt
   * from the survey each time.
   */
  private static class SequenceNavigator {

    private Survey survey;
    private final java.util.ArrayList<Position> positions = new ArrayList<Position>();
    private int index;
    private final Context context;

    public SequenceNavigator(Context context, Bundle bundle) {
      this.context = context;
      if (bundle != null) {
        index = bundle.getInt("se.evrivik.lib.esmaker.SurveyFragment.SequenceIndex", 0);
      }
    }

    /**
     * Rebuilds the question sequence, following the page switches of the
     * chosen alternatives in single-choice questions.
     */
    public void buildPositions(Survey survey) {
      this.survey = survey;
      positions.clear();
      SurveyResponses responses = survey.getLocalState(context);
      SurveyPage nextPage = null;
      SurveyPage nextPageIfFalse = null;
      int pageIndex = 0;
      // A page switch can point back to a page already in the sequence, where the same answers
      // would repeat it forever. Such a switch is not followed and the next page comes instead.
      final Set<Integer> visited = new HashSet<Integer>();
      // Pages are walked by index from the first one, and each question on a page becomes one
      // position.
      while (pageIndex <= survey.getLastPageIndex()) {
        visited.add(pageIndex);
        SurveyPage page = survey.getPageAt(pageIndex);
        for (int questionIndex = 0; questionIndex <= page.getLastIndex(); questionIndex++) {
          Position position = new Position(pageIndex, questionIndex);
          positions.add(position);
          Question question = page.getQuestion(questionIndex);
          // A single-choice answer whose chosen alternative has a switch target sets the next
          // page, and a later switch on the same page replaces an earlier one. An unknown target
          // page id falls back to the last page, and Integer.parseInt throws NumberFormatException
          // on a non-numeric id.
          if (question instanceof SingleChoiceQuestion) {
            MultiChoiceQuestion scq = (SingleChoiceQuestion) question;
            Question.Response r = question.parseResponse(responses.getAnswerFor(question));
            Alternative a = !r.getChoices().isEmpty() ? scq.findAlternative(r.getChoices().get(0)) : null;
            if (a != null) {
              String goTo = a.getPageSwitchGoTo();
              if (!TextUtils.isEmpty(goTo)) {
                nextPage = survey.findPageById(Integer.parseInt(goTo));
                if (nextPage == null) {
                  nextPage = survey.getLastPage();
                }
                goTo = a.getPageSwitchThenTo();
                if (!TextUtils.isEmpty(goTo)) {
                  nextPageIfFalse = survey.findPageById(Integer.parseInt(goTo));
                  if (nextPageIfFalse == null) {
                    nextPageIfFalse = survey.getLastPage();
                  }
                }
              }
            }
          }
        }
        // After the page, a switch target is taken unless it was already visited, in which case
        // the following page comes next. For example, a switch on page 1 to the page at index 3
        // skips page 2, while a switch back to index 0 leads to page 2 instead.
        if (nextPage != null) {
          final int target = survey.getPages().indexOf(nextPage);
          pageIndex = visited.contains(target) ? pageIndex + 1 : target;
          nextPage = null;
        } else if (nextPageIfFalse != null) {
          final int target = survey.getPages().indexOf(nextPageIfFalse);
          pageIndex = visited.contains(target) ? pageIndex + 1 : target;
          nextPageIfFalse = null;
        } else {
          pageIndex++;
        }
      }
    }

    /**
     * The percentage of the way from the first position to the last, rounded; at index 2 of 5
     * positions this gives 2*100/4 = 50.
     */
    public int getProgress() {
      return (int) Math.round((double) (index * 100) / (double) (positions.size() - 1));
    }

    public boolean hasNext() {
      return index < (positions.size() - 1);
    }

    public boolean hasPrevious() {
      return index > 0;
    }

    /**
     * Maps each position back to its question in route order, building a fresh list on each call.
     */
    public List<Question> getQuestions() {
      java.util.ArrayList<Question> result = new ArrayList<Question>();
      for (Position position : positions) {
        result.add(survey.getPageAt(position.page).getQuestion(position.question));
      }
      return result;
    }

    /**
     * Null when the page is null or the question index is out of range on it.
     */
    public Question getCurrentQuestion() {
      SurveyPage page = getCurrentPage();
      if (page == null) {
        return null;
      }

      return page.getQuestion(positions.get(index).question);
    }

    public SurveyPage getCurrentPage() {
      return survey.getPageAt(positions.get(index).page);
    }

    /**
     * hasNext and hasPrevious keep the index within the list, so next and previous throw
     * NoSuchElementException past either end.
     */
    public Question next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      index++;
      return getCurrentQuestion();
    }

    public Question previous() {
      if (!hasPrevious()) {
        throw new NoSuchElementException();
      }
      index--;
      return getCurrentQuestion();
    }

    public void saveState(Bundle bundle) {
      bundle.putInt("se.evrivik.lib.esmaker.SurveyFragment.SequenceIndex", index);
    }

    /**
     * Pairs a page index into the survey's pages with a question index within that page.
     */
    private static class Position {

      private final int page;
      private final int question;

      public Position(int page, int question) {
        this.page = page;
        this.question = question;
      }

      @Override
      public boolean equals(Object o) {
        if (!(o instanceof Position)) {
          return false;
        }
        Position other = (Position) o;
        return (page == other.page) && (question == other.question);
      }

      @Override
      public int hashCode() {
        // Packs the page into the high 16 bits and the question into the low 16, so page 2,
        // question 3 gives 0x00020003. Values above 65535 share codes with smaller ones, but
        // equals still compares the full ints.
        return ((page & 0xFFFF) << 16) | (question & 0xFFFF);
      }

      @Override
      public String toString() {
        return page + ":" + question;
      }
    }
  }

  public static class ErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      ArrayList<String> messages;
      String message;
      messages = args.getStringArrayList("se.evrivik.lib.esmaker.ErrorDialogFragment.Messages");
      // The messages are joined with a blank line between them.
      message = android.text.TextUtils.join("\n\n", messages);
      return new AlertDialog.Builder(getActivity())
          .setMessage(message)
          .setPositiveButton(StringRes.esmaker__close_button, null)
          .setCancelable(true)
          .create();
    }
  }

  public static class ResetSurveyDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setTitle(StringRes.esmaker__reset_dialog_title)
          .setMessage(StringRes.esmaker__reset_dialog_message)
          .setPositiveButton(
              StringRes.esmaker__reset_dialog_reset_button,
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Reports the reset choice straight to the target fragment with null data;
              // cancelling sends nothing.
              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
          })
          .setNegativeButton(StringRes.esmaker__reset_answers_cancel_button, null)
          .setCancelable(true)
          .create();
    }
  }

  /**
   * Shown when a survey fails allowsRowCount, just before the fragment exits.
   */
  public static class UnsupportedSurveyDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setMessage(StringRes.esmaker__unsupported_message)
          .setPositiveButton(StringRes.esmaker__close_button, null)
          .setCancelable(true)
          .create();
    }

  }


}
