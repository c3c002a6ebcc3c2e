package survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules surveys rest on: each type's validation, a page without a type, answers kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Survey survey;

	@Before
	public void parseTheStandInSurvey() throws Exception {
		String json = new String(Files.readAllBytes(Paths.get("stubs/data/esmaker/survey-101.json")), StandardCharsets.UTF_8);
		survey = Survey.parser().parseList(json).get(0);
	}

	/** The messages of a failed validation, or null when it passes. */
	private List<String> check(String questionId, String answer) {
		List<String> messages = new ArrayList<>();
		return survey.findQuestion(questionId).validate(context, answer, messages) ? null : messages;
	}

	@Test
	public void eachTypeChecksItsRequiredRule() {
		// one choice, drop-down, HPS: exactly one
		assertEquals("[Välj ett alternativ]", String.valueOf(check("3", "{\"choices\":[]}")));
		assertEquals(null, check("4", "{\"choices\":[\"46\"]}"));
		// multi choice: between Minimum and Maximum
		assertEquals("[Välj mellan 1 och 2 alternativ]", String.valueOf(check("2", "{\"choices\":[\"21\",\"22\",\"23\"]}")));
		assertEquals(null, check("2", "{\"choices\":[\"21\",\"22\"]}"));
		// free text: each required item needs text
		assertEquals(1, check("5", "{\"freetext\":{\"51\":\"\",\"52\":\"Norrby\"}}").size());
		assertEquals(null, check("5", "{\"freetext\":{\"51\":\"42\"}}"));
		// matrices: every row within its limits
		assertEquals("[Välj 1 alternativ]", String.valueOf(check("6", "{\"matrix_choices\":{\"61\":[\"63\"]}}")));
		assertEquals(null, check("6", "{\"matrix_choices\":{\"61\":[\"63\"],\"62\":[\"65\"]}}"));
		assertEquals(1, check("7", "{\"matrix_choices\":{\"71\":[\"73\"],\"72\":[]}}").size());
		// a comment is always valid
		assertEquals(null, check("8", null));
	}

	@Test
	public void aQuestionWithoutTypeIsLeftOut() throws Exception {
		SurveyPage page = SurveyPage.getFactory().parseItem(new org.json.JSONObject(
				"{\"PageNumber\":1,\"Questions\":[{\"Id\":\"1\",\"Name\":\"Utan typ\",\"Active\":true,\"Alternatives\":[]},"
						+ "{\"Id\":\"2\",\"Name\":\"Kommentar\",\"Active\":true,\"QuestionType\":{\"Name\":\"Comment\"},\"Alternatives\":[]}]}"));
		assertEquals(0, page.getLastIndex());
		assertEquals("2", page.getQuestion(0).getId());
	}

	@Test
	public void answersAndStateAreKeptAcrossARestart() {
		SurveyResponses responses = survey.getLocalState(context);
		responses.setStarted(true);
		responses.putAnswerFor(survey.findQuestion("1"), "{\"choices\":[\"12\"]}");
		responses.saveState(context);

		// read again as a new start of the app does; the list keys its status by the publication's Id
		assertEquals("{\"choices\":[\"12\"]}", survey.getLocalState(context).getAnswerFor(survey.findQuestion("1")));
		assertTrue(SurveyResponses.isStartedFor(context, "101"));
		assertFalse(SurveyResponses.isSubmittedFor(context, "101"));
	}

	@Test(timeout = 10_000)
	public void aPageSwitchBackToItsOwnPageIsPassedOver() throws Exception {
		String json = new String(Files.readAllBytes(Paths.get("stubs/data/esmaker/survey-101.json")), StandardCharsets.UTF_8);
		Survey looping = Survey.parser().parseList(json.replace("\"PageSwitchGoTo\": \"2\"", "\"PageSwitchGoTo\": \"1\"")).get(0);
		SurveyResponses responses = looping.getLocalState(context);
		responses.putAnswerFor(looping.findQuestion("1"), "{\"choices\":[\"11\"]}");
		responses.saveState(context);

		// the survey screen's question sequence, built off the test thread so the time limit can end it
		Constructor<?> create = Class.forName("survey.SurveyFragment$SequenceNavigator").getDeclaredConstructor(Context.class, Bundle.class);
		create.setAccessible(true);
		Object navigator = create.newInstance(context, null);
		Method build = navigator.getClass().getMethod("buildPositions", Survey.class);
		build.setAccessible(true);
		Thread building = new Thread(() -> {
			try {
				build.invoke(navigator, looping);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		building.setDaemon(true);
		building.start();
		building.join();

		Method getQuestions = navigator.getClass().getMethod("getQuestions");
		getQuestions.setAccessible(true);
		List<String> ids = new ArrayList<>();
		for (Object question : (List<?>) getQuestions.invoke(navigator)) {
			ids.add(((Question) question).getId());
		}
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", ids.toString());
	}
}
