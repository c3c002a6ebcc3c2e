/*
 * Holds one survey page: its page number and its active questions, sorted by sort order after
 * parsing from JSON. Questions of an unknown type are skipped and only flag the page. A shared
 * static parser builds pages from JSON objects or from a JSON string.
 */
package survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.parse.JobParser;

public class SurveyPage {

  /**
   * Sorts ascending by getSortOrder. Collections.sort is stable, so questions with equal sort
   * orders keep their JSON order.
   */
  private static final Comparator<Question> ORDER = createComparator(true);

  private final List<Question> questions = new java.util.ArrayList<Question>();
  private int pageNumber;
  private boolean hasUnsupportedQuestion;
  private static JobParser<SurveyPage> pageFactory;

  public SurveyPage(int pageNumber) {
    setPageNumber(pageNumber);
  }

  public SurveyPage(JSONObject json) throws JSONException {
    // A missing PageNumber gives 0.
    setPageNumber(json.optInt("PageNumber", 0));
    parseQuestions(json);
    java.util.Collections.sort(questions, ORDER);
  }

  private void parseQuestions(JSONObject json) throws JSONException {
    // Without a Questions array the page stays empty, and getLastIndex then returns -1.
    JSONArray questionsJson = json.optJSONArray("Questions");
    if (questionsJson != null) {
      for (int i = 0; i < questionsJson.length(); i++)
        try {
          Question question =
              Question.getParser().parseItem(questionsJson.getJSONObject(i));
          // Questions without a type and inactive ones are dropped. Unknown types only set a flag,
          // so one bad question does not reject the whole page.
          if (question != null && question.isActive()) {
            questions.add(question);
          }
        } catch (Question.UnknownQuestionTypeException ex) {
          hasUnsupportedQuestion = true;
        }
    }
  }

  public static JobParser<SurveyPage> getFactory() {
    if (pageFactory == null) {
      pageFactory = new JobParser<SurveyPage>() {
        @Override
        public List<SurveyPage> parseList(String jobId) {
          java.util.ArrayList<SurveyPage> result = new ArrayList<SurveyPage>();
          try {
            JSONObject json = new JSONObject(jobId);
            SurveyPage page = parseItem(json);
            result.add(page);
          } catch (JSONException ex) {
            Logger.error("Error parsing survey page from JSON", ex);
          }
          return result;
        }

        @Override
        public SurveyPage parseItem(JSONObject json) throws JSONException {
          return new SurveyPage(json);
        }
      };
    }
    return pageFactory;
  }

  private static Comparator<Question> createComparator(final boolean ascending) {
    return new Comparator<Question>() {
      public int compare(Question question1, Question question2) {
        // The difference of the two sort orders; with ascending false its sign is flipped.
        int result = question1.getSortOrder() - question2.getSortOrder();
        if (!ascending) {
          result = -result;
        }
        return result;
      }
    };
  }

  public boolean hasUnsupportedQuestion() {
    return hasUnsupportedQuestion;
  }

  /**
   * Returns the first question with an equal id, or null.
   */
  public Question findQuestion(String id) {
    for (Question q : questions) {
      if (q.getId().equals(id)) {
        return q;
      }
    }
    return null;
  }

  public Question getQuestion(int index) {
    // Out-of-range indexes, including -1, give null instead of throwing.
    return ((index >= 0) && (index < questions.size())) ? questions.get(index) : null;
  }

  public int getLastIndex() {
    return questions.size() - 1;
  }

  public int getPageNumber() {
    return pageNumber;
  }

  /**
   * Returns the live list, not a copy; SurveyFragment adds the start and end questions to it
   * directly.
   */
  public List<Question> getQuestions() {
    return questions;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }
}
