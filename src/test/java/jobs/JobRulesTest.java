package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the job ads rest on: sort orders, the API's dates, the details' field mapping. */
@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {

	private static String ad(String id, String title, String occupation, String workplace, String date) {
		return "{\"annonsid\":\"" + id + "\",\"annonsrubrik\":\"" + title + "\",\"yrkesbenamning\":\"" + occupation
				+ "\",\"arbetsplatsnamn\":\"" + workplace + "\",\"publiceraddatum\":\"" + date + "\"}";
	}

	private static final String LIST = "{\"matchningslista\":{\"matchningdata\":["
			+ ad("1", "B-rubrik", "C-yrke", "A-plats", "2026-12-01T08:00:00+01:00") + ","
			+ ad("2", "C-rubrik", "A-yrke", "B-plats", "2026-12-03T08:00:00+01:00") + ","
			+ ad("3", "A-rubrik", "B-yrke", "C-plats", "2026-12-02T08:00:00+01:00") + "]}}";

	private static String order(String field, String direction) {
		return order(LIST, field, direction);
	}

	private static String order(String list, String field, String direction) {
		List<JobSummary> jobs = new ArrayList<>(JobSummary.getParser().parseList(list));
		Collections.sort(jobs, new JobComparator(JobComparator.SortField.parse(field), JobComparator.SortDirection.parse(direction)));
		StringBuilder ids = new StringBuilder();
		for (JobSummary job : jobs) {
			ids.append(job.getId());
		}
		return ids.toString();
	}

	/** The text of the view, or null when it or a parent inside root is hidden. */
	private static String shown(View root, int id) {
		View view = root.findViewById(id);
		for (View v = view; v != root; v = (View) v.getParent()) {
			if (v.getVisibility() != View.VISIBLE) {
				return null;
			}
		}
		return ((TextView) view).getText().toString();
	}

	@Test
	public void sortsByEachFieldAndDirection() {
		assertEquals("312", order("Description", "Ascending"));
		assertEquals("213", order("description", "Descending"));
		assertEquals("231", order("Title", null));
		assertEquals("132", order("Title", "Descending"));
		assertEquals("123", order("Workplace", "Ascending"));
		assertEquals("321", order("Workplace", "Descending"));
		// dates as the API gives them ("+01:00"); newest first by default
		assertEquals("231", order("PubDate", null));
		assertEquals("132", order("PubDate", "Ascending"));
		// an ad without a publish date counts as the oldest
		String undated = LIST.replace("]}}", ",{\"annonsid\":\"4\",\"annonsrubrik\":\"D-rubrik\"}]}}");
		assertEquals("2314", order(undated, "PubDate", null));
		assertEquals("4132", order(undated, "PubDate", "Ascending"));
		assertEquals("123", order("Relevance", "Descending"));
	}

	@Test
	public void detailsShowAddressesContactsLicencesAndRequirements() {
		String json = "{\"platsannons\":{\"annons\":{\"annonsid\":\"9\",\"annonsrubrik\":\"Förare\",\"antal_platser\":\"2\","
				+ "\"publiceraddatum\":\"2026-12-01T08:00:00.000+01:00\"},"
				+ "\"arbetsplats\":{\"arbetsplatsnamn\":\"Trafiken\",\"besoksort\":\"Kommunby\",\"postadress\":\"Box 9\","
				+ "\"postnummer\":\"123 45\",\"postort\":\"Kommunby\",\"faxnummer\":\"010-9\","
				+ "\"kontaktpersonlista\":{\"kontaktpersondata\":[{\"namn\":\"Eva Ek\",\"titel\":\"Chef\",\"mobilnummer\":\"070-1\"}]}},"
				+ "\"krav\":{\"egenbil\":\"true\",\"korkortslista\":{\"korkortstyp\":[\"B\",\"D\"]}},"
				+ "\"villkor\":{\"varaktighet\":\"Tillsvidare\",\"arbetstidvaraktighet\":\"Heltid\"}}}";
		List<JobDetails> parsed = JobDetails.getParser().parseList(json);
		Application app = RuntimeEnvironment.getApplication();
		app.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
		View root = LayoutInflater.from(app).inflate(LayoutIds.jobDetailsFragment, null);
		parsed.get(0).bindViews(root, app);
		assertEquals("Egen bil krävs; Körkort: B, D", shown(root, ViewIds.requirements));
		assertEquals("Tillsvidare; Heltid", shown(root, ViewIds.duration));
		assertEquals("Eva Ek", shown(root, ViewIds.contactName));
		assertEquals("070-1", shown(root, ViewIds.contactMobile));
		assertEquals(null, shown(root, ViewIds.contactPhone));
		assertEquals("Box 9", shown(root, ViewIds.postAddress));
		assertEquals("123 45 Kommunby", shown(root, ViewIds.postCodeCity));
		assertEquals("Fax: 010-9", shown(root, ViewIds.fax));
		assertEquals(null, shown(root, ViewIds.salary));

		// a count that is not a number: no ad (not-found) instead of a crash
		assertTrue(JobDetails.getParser().parseList(json.replace("\"2\"", "\"två\"")).isEmpty());
	}
}
