package survey;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PrefixedPreferences;
import app.log.Logger;

/**
 * Data structure that keeps track of the responses of a survey under development.
 * The responses are serialized as JSON and saved to the applications preferences.
 */

public class SurveyResponses
{
    /**
     * Keyed by question ID; each value is the raw response string for that question, which this
     * class stores and returns without parsing.
     */
    private final Map<String, String> answers = new HashMap<>();
    private final String surveyId;
    /**
     * The started and submitted flags are persisted as comma-joined ID lists shared by all
     * surveys, not inside this survey's answer JSON.
     */
    private boolean started;
    private boolean submitted;

    public SurveyResponses(String surveyId)
    {
        this.surveyId = surveyId;
    }

    /**
     * Returns all JSON-items needed for the choice based alternative answers.
     * This fetches the chosen alternative and corresponding questions from the given list of questions.
     * The returned JSON array can be submitted to the back-end.
     */
    private JSONArray alternativeAnswers(Iterable<Question> questions) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Question question: questions)
        {
            // Question types not listed here add nothing, because they have no case in this
            // switch.
            switch (question.getType())
            { // Only interested of choice questions!
                case OneChoice:
                case DropDown:
                case MultiChoice:
                case HPS: // A HPS is just a one-choice!
                    String response = getAnswerFor(question);
                    if (!TextUtils.isEmpty(response))
                    {
                        // One item is added per chosen alternative, so a multi-choice answer with
                        // three picks yields three items sharing one QuestionId. Both IDs must
                        // parse as integers, or NumberFormatException escapes to the caller,
                        // since only JSONException is declared.
                        for (String id : question.parseResponse(response).getChoices())
                        {
                            array.put(new JSONObject()
                                    .put("QuestionId", Integer.parseInt(question.getId()))
                                    .put("AlternativeId", Integer.parseInt(id))
                            );
                        }
                    }
                    break;
            }
        }

        return array;
    }

    /**
     * Returns all JSON-items needed for the matrix answers.
     * This fetches the chosen alternatives and corresponding matrix questions from the given
     * list of survey questions.
     * The returned JSON array can be submitted to the back-end.
     */
    private JSONArray matrixAnswers(Iterable<Question> questions) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Question question: questions)
        {
            switch (question.getType())
            { // Only interested of matrix questions
                case SingleMatrix:
                case MultiMatrix:
                    String response = getAnswerFor(question);
                    if (!TextUtils.isEmpty(response))
                    {
                        Map<String,List<String>> answers =
                                question.parseResponse(response).getMatrixChoices();
                        // A null matrix map is skipped, so a non-empty answer without matrix data
                        // adds nothing to the array.
                        if (answers != null)
                        {
                            for (Map.Entry<String,List<String>> entry : answers.entrySet())
                            {
                                String verticalAlternative = entry.getKey();
                                List<String> choices = entry.getValue();

                                // One item is added per ticked cell: a row key with two horizontal
                                // choices yields two items with the same VerticalAlternativeId.
                                for (String horizontalAlternative : choices)
                                {
                                    array.put(new JSONObject()
                                            .put("QuestionId", Integer.parseInt(question.getId()))
                                            .put("HorisontalAlternativeId", Integer.parseInt(horizontalAlternative))
                                            .put("VerticalAlternativeId", Integer.parseInt(verticalAlternative))
                                    );
                                }
                            }
                        }
                    }
                    break;
            }
        }

        return array;
    }

    /**
     * Returns all JSON-items needed for the text answers.
     * This fetches the free text alternatives and corresponding questions from the given
     * list of survey questions.
     * The returned JSON array can be submitted to the back-end.
     */
    private JSONArray textAnswers(Iterable<Question> questions) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Question question: questions)
        {
            String answer = getAnswerFor(question);
            Map<String, String> map;
            if (!TextUtils.isEmpty(answer))
            {
                // Every choice and matrix type is listed as well as FreeText, because comment and
                // free-text alternatives can sit on any of these types.
                switch (question.getType())
                {
                    case OneChoice:
                    case SingleMatrix:
                    case DropDown:
                    case MultiChoice:
                    case MultiMatrix:
                    case HPS:
                    case FreeText:
                        map = question.parseResponse(answer).getFreeTextMap();
                        for (Map.Entry<String, String> entry: map.entrySet())
                        {
                            int alternativeId = Integer.parseInt(entry.getKey());
                            String text = entry.getValue();
                            // Empty texts are dropped, so a cleared field sends no item rather
                            // than an empty Data value.
                            if (!TextUtils.isEmpty(text))
                            {
                                array.put(new JSONObject()
                                        .put("QuestionId", Integer.parseInt(question.getId()))
                                        .put("AlternativeId", alternativeId)
                                        .put("Data", text)
                                        .put("IsEncrypted", false)
                                );
                            }
                        }
                        break;
                }
            }
        }
        return array;
    }

    /**
     * Returns the ID-list stored in the preferences under the given key.
     */
    private static List<String> readIdList(PrefixedPreferences prefs, String key)
    {
        String submittedIds = prefs.getString(key, "");
        ArrayList<String> list = new ArrayList<>();
        // The default "" splits into an empty array, so a missing key yields an empty list. IDs
        // containing a comma would be split apart and could never match.
        String[] split = TextUtils.split(submittedIds, ",");
        for (String id: split)
        {
            list.add(id);
        }

        return list;
    }

    /**
     * Reads the survey responses from the preferences for the given survey ID.
     */
    public static SurveyResponses forSurvey(Context context, String surveyId)
    {
        SurveyResponses responses = new SurveyResponses(surveyId);
        responses.loadState(context);
        return responses;
    }

    /**
     * Adds or remove the given ID to/from the ID-list stored in the preferences under the given key.
     */
    private static void updateIdList(String id, boolean add, PrefixedPreferences prefs, String key)
    {
        List<String> list = readIdList(prefs, key);
        boolean changed = false;
        // The list acts as a set: adding an existing ID or removing an absent one leaves it
        // unchanged, and nothing is written back.
        if (add && !list.contains(id))
        {
            list.add(id);
            changed = true;
        }
        else if (!add && list.contains(id))
        {
            // Removes by value (List.remove(Object)), not by index, since the element type is
            // String.
            list.remove(id);
            changed = true;
        }

        if (changed)
        {
            saveIdList(list, prefs, key);
        }
    }

    /**
     * Saves the given ID-list to the preferences under the given key.
     */
    private static void saveIdList(List<String> list, PrefixedPreferences prefs, String key)
    {
        String answerString = TextUtils.join(",", list);
        prefs.putString(key, answerString);
    }

    /**
     * Returns all answers as a JSON object. Can be reparsed using the restoreAnswers; the answers
     * aren't internally parsed by this class; they are just stored and retrieved for each question.
     */
    public JSONObject answersToJson() throws JSONException
    {
        JSONObject root = new JSONObject();
        // Every stored answer is copied, including null values, which JSONObject.put treats as a
        // removal of the key.
        for (Map.Entry<String, String> entry : answers.entrySet())
        {
            root.put(entry.getKey(), entry.getValue());
        }

        return root;
    }

    /**
     * Returns the data needed for submitting the answers to the back-end as JSON string.
     *
     * @param questions Full list of survey questions
     * @param publicationId The studies publication ID
     */
    public String toSubmissionJson(Iterable<Question> questions, int publicationId)
            throws JSONException
    {
        // The three answer arrays are built from the same question list, so a single choice
        // question can add items to both AnswerBasics and AnswerTexts.
        JSONObject data = new JSONObject()
                .put("PublicationId", publicationId)
                .put("Worktime", 1) // Fixed dummy worktime.
                .put("Completed", true)
                .put("Paused", false)
                .put("AnswerBasics", alternativeAnswers(questions))
                .put("AnswerMatrices", matrixAnswers(questions))
                .put("AnswerTexts", textAnswers(questions));

        return data.toString();
    }

    /**
     * Loads the answers given by the JSON object into this structure.
     * The JSON object could be created by the answersToJson method.
     */
    public void restoreAnswers(JSONObject root) throws JSONException
    {
        // Keys are added through putAnswer, so existing answers that the JSON does not mention
        // stay in place. Call reset first to get a clean restore.
        Iterator<String> iter = root.keys();
        while (iter.hasNext())
        {
            String questionId = iter.next();
            // getString throws JSONException when a value is missing, and converts non-string
            // values to their string form.
            String jsonValue = root.getString(questionId);
            putAnswer(questionId, jsonValue);
        }
    }


    /**
     * Loads the survey responses for this survey from the preferences.
     */
    public void loadState(Context context)
    {
        PrefixedPreferences prefs = settings(context);
        try
        {
            String json = prefs.getString(storageKey(), null);
            // If restoreJson throws, the submitted and started flags are not read and keep their
            // previous values.
            restoreJson(json);
            setSubmitted(isSubmittedIn(prefs, surveyId));
            setStarted(isStartedIn(prefs, surveyId));

        } catch (JSONException ex)
        {
            Logger.warn("Error loading ESMaker survey responses", ex);
        }

    }

    /**
     * Resets the data structure to it's initial state. The answers etc are cleared.
     */
    public void reset()
    {
        started = false;
        submitted = false;
        // Only the in-memory state is cleared. Call saveState to remove this survey's ID from the
        // persisted started and submitted lists.
        answers.clear();
    }

    /**
     * Saves the current survey responses to the preferences.
     */
    public void saveState(Context context)
    {
        PrefixedPreferences prefs = settings(context);
        try
        {
            // The answers are written before the ID lists. If the JSON fails, neither list is
            // updated.
            prefs.putString(storageKey(), answersJson());
            // The key strings must match the ones read in isSubmittedIn and isStartedIn exactly.
            updateIdList(surveyId, submitted, prefs,
                         "se.evrivik.lib.mfr.esmaker.SubmittedSurveyIds");
            updateIdList(surveyId, started, prefs,
                         "se.evrivik.lib.mfr.esmaker.StartedSurveyIds");
        } catch (JSONException ex)
        {
            Logger.warn("Error saving ESMaker survey responses", ex);
        }
    }

    private String storageKey()
    {
        // Each survey has its own preference key, for example surveyId "42" gives
        // "se.evrivik.lib.mfr.esmaker.SurveyResponse.42".
        return String.format("se.evrivik.lib.mfr.esmaker.SurveyResponse.%s", surveyId);
    }

    private static PrefixedPreferences settings(Context context)
    {
        // Requires the application context to be an MfrApplication, otherwise a ClassCastException
        // is thrown.
        return ((MfrApplication) context.getApplicationContext()).getPreferences();
    }

    public static boolean isStartedFor(Context context, String surveyId)
    {
        return isStartedIn(settings(context), surveyId);
    }

    private static boolean isStartedIn(PrefixedPreferences prefs, String surveyId)
    {
        List<String> preSubmittedIds = readIdList(prefs, "se.evrivik.lib.mfr.esmaker.StartedSurveyIds");
        return preSubmittedIds.contains(surveyId);
    }

    public static boolean isSubmittedFor(Context context, String surveyId)
    {
        return isSubmittedIn(settings(context), surveyId);
    }

    private static boolean isSubmittedIn(PrefixedPreferences prefs, String surveyId)
    {
        List<String> submittedIds = readIdList(prefs, "se.evrivik.lib.mfr.esmaker.SubmittedSurveyIds");
        return submittedIds.contains(surveyId);
    }

    public void setSubmitted(boolean submitted)
    {
        this.submitted = submitted;
    }

    /**
     * Returns the survey responses as a JSON string.
     */
    public String answersJson() throws JSONException
    {
        return answersToJson().toString();
    }

    /**
     * Restores the survey responses from a JSON string.
     */
    public void restoreJson(String json) throws JSONException
    {
        // A null value means nothing has been saved yet, and the current answers are left as they
        // are.
        if (json == null)
        {
            return;
        }
        JSONObject answersJson = new JSONObject(json);
        restoreAnswers(answersJson);
    }

    /**
     * Returns the internal response string for the question that matches the given question ID.
     */
    public String getAnswer(String questionId)
    {
        return answers.get(questionId);
    }

    /**
     * Returns the internal response string for the given question.
     */
    public String getAnswerFor(Question question)
    {
        return getAnswer(question.getId());
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isSubmitted()
    {
        return submitted;
    }

    /**
     * Stores the given response string for the question with the
     * given ID.
     */
    public void putAnswer(String questionId, String answer)
    {
        answers.put(questionId, answer);
    }

    /**
     * Stores the given response string for the given question.
     */
    public void putAnswerFor(Question question, String answer)
    {
        putAnswer(question.getId(), answer);
    }

    public void setStarted(boolean started)
    {
        this.started = started;
    }
}
