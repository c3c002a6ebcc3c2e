/*
 * Models a survey publication built from one JSON object with Publication, Survey and Pages
 * sections, keeping its pages in a list sorted by page number. The shared parser wraps the
 * constructor, which reads the metadata, loads each page through the SurveyPage factory and sorts
 * the result, and later lookups walk that list in order. Answer state is not held here but looked
 * up in SurveyResponses by the publication public id. setFirstPage and setLastPage edit the same
 * list after construction, so index-based access through getPageAt and getLastPageIndex reflects
 * those edits.
 */
package survey;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.log.Logger;
import app.parse.JobParser;
import app.support.JsonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey
{
	/**
	 * Created lazily on the first call to parser() and then shared by every caller.
	 */
	private static JobParser<Survey> parser;
    private static final Comparator< SurveyPage > pageComparator = createPageComparator( true );
	private final List< SurveyPage > pages = new ArrayList< SurveyPage >();
	private String description;
	private String name;
	private String publicationPublicId;
	private String surveyPublicId;
	private boolean onlyOneAnswerPerComputer;
	private SurveyPage firstPage;
	private SurveyPage lastPage;
	private int publicationId;

	public Survey()
	{
	}

	public static JobParser<Survey> parser()
	{
		if ( parser == null )
		{
			// parseList treats the whole string as a single survey object, so the returned list
			// holds at most one item. On malformed JSON or a missing required section, the error
			// is logged and an empty list is returned.
			parser = new JobParser<Survey>() {
				@Override
				public List< Survey > parseList( final String str )
				{
					List< Survey > result = new ArrayList< Survey >();
					JSONObject json_obj;
					try
					{
						json_obj = new JSONObject( str );
						result.add( parseItem( json_obj ) );
					}
					catch ( JSONException e )
					{
						Logger.error( "Error parsing survey data from JSON", e );
					}
					return result;
				}

				@Override
				public Survey parseItem( final JSONObject json_obj ) throws JSONException
				{
					return new Survey( json_obj );
				}
			};
		}
		return parser;
	}

	/**
	 * Publication and Survey must both be present, since getJSONObject throws JSONException
	 * otherwise, while Settings and Pages are optional. A missing publication Id becomes 0 through
	 * optInt.
	 */
	public Survey( final JSONObject json_obj ) throws JSONException
	{
		JSONObject publication = json_obj.getJSONObject( "Publication" );
		setPublicationPublicId( JsonUtils.getStringOrNull( publication, "Publicid" ) );
		setPublicationId( publication.optInt( "Id" ) );

		JSONObject settings = publication.optJSONObject( "Settings" );
		if ( settings != null )
		{
			setOnlyOneAnswerPerComputer( settings.optBoolean( "OnlyOneAnswerPerComputer", false ) );
		}

		JSONObject survey = json_obj.getJSONObject( "Survey" );
		setSurveyPublicId( JsonUtils.getStringOrNull( survey, "PublicId" ) );
		setName( JsonUtils.getStringOrNull( survey, "Name" ) );
		setDescription( JsonUtils.getStringOrNull( survey, "Description" ) );
		loadPages( json_obj );
        // Sorting after loading orders pages by page number whatever their order in the JSON; for
        // example, numbers 3, 1, 2 become 1, 2, 3. The sort is stable, so pages with equal numbers
        // keep their input order.
        Collections.sort(pages, pageComparator);
    }

    /**
     * The comparator returns the page-number difference, negated when ascending is false; the
     * shared instance uses ascending order.
     */
    private static Comparator<SurveyPage> createPageComparator( final boolean ascending ) {
        return new Comparator<SurveyPage>() {
            @Override
            public int compare( final SurveyPage p1, final SurveyPage p2 ) {
                int dir = ascending ? 1 : -1;
                int page_diff = p1.getPageNumber() - p2.getPageNumber();
                return dir * page_diff;
            }
        };
    }

	private void loadPages( final JSONObject json_obj ) throws JSONException
	{
		JSONArray json_pages = json_obj.optJSONArray( "Pages" );
		if ( json_pages != null )
		{
			for ( int i = 0; i < json_pages.length(); ++i ) {
                // Pages for which the factory returns null are skipped, while an array element
                // that is not an object makes getJSONObject throw and aborts construction.
                SurveyPage page = SurveyPage.getFactory().parseItem( json_pages.getJSONObject( i ) );
				if ( page != null )
				{
					pages.add( page );
				}
			}
		}
	}

	public SurveyPage getLastPage()
	{
		return lastPage;
	}

	public String getDescription()
	{
		return description;
	}

	public int getLastPageIndex()
	{
		// Returns -1 when no pages were loaded.
		return pages.size() - 1;
	}

	public List< SurveyPage > getPages()
	{
		// Returns the list itself, so a caller that changes it changes the survey's own page
		// order.
		return pages;
	}

	public String getPublicationPublicId()
	{
		return publicationPublicId;
	}

	public int getPublicationId()
	{
		return publicationId;
	}

	// Answers saving
	public SurveyResponses getLocalState( final Context context )
	{
        // Answer storage is keyed by the publication public id, not the survey public id, and the
        // saved, submitted and read-only checks below use the same key.
        return SurveyResponses.forSurvey( context, getPublicationPublicId() );
	}

	public String getName()
	{
		return name;
	}

	public boolean isOnlyOneAnswerPerComputer()
	{
		return onlyOneAnswerPerComputer;
	}

	public boolean hasAnswerSaved( final Context context )
	{
        return SurveyResponses.isStartedFor( context, getPublicationPublicId() );
	}

	public boolean hasSubmitted( final Context context )
	{
        return SurveyResponses.isSubmittedFor( context, getPublicationPublicId() );
	}

	/**
	 * A submitted survey is shown read-only.
	 */
	public boolean isReadOnly( final Context context )
	{
		return hasSubmitted( context );
	}

	public void setDescription( final String description )
	{
		this.description = description;
	}

	public void setSurveyPublicId( final String surveyPublicId )
	{
		this.surveyPublicId = surveyPublicId;
	}

	public void setOnlyOneAnswerPerComputer( final boolean onlyOneAnswerPerComputer )
	{
		this.onlyOneAnswerPerComputer = onlyOneAnswerPerComputer;
	}

	public void setPublicationPublicId( final String publicationPublicId )
	{
		this.publicationPublicId = publicationPublicId;
	}

	public void setPublicationId( final int publicationId )
	{
		this.publicationId = publicationId;
	}

	public void setName( final String name )
	{
		this.name = name;
	}

	public Question findQuestion( final String questionId )
	{
		for ( SurveyPage sp : pages )
		{
			// Pages are searched in list order, and the first page returning a match wins; null
			// means no page has the id.
			Question q = sp.findQuestion( questionId );
			if ( q != null ) return q;
		}
		return null;
	}

	public SurveyPage findPageById( final int id )
	{
		for ( SurveyPage sp : pages )
		{
			// Matches on page number, not on list position; getPageAt is the lookup by index.
			if ( sp.getPageNumber() == id ) return sp;
		}
		return null;
	}

	public SurveyPage getPageAt( final int pageIndex )
	{
		if ( pageIndex < 0 || pageIndex >= pages.size() )
		{
			return null;
		}
		return pages.get( pageIndex );
	}

	/**
	 * Returns false as soon as any page reports an unsupported question, or any matrix question's
	 * getAlternatives(true) list is longer than rowCount. For example, with rowCount 5 a matrix
	 * with 6 alternatives gives false, while one with 5 passes.
	 */
	public boolean allowsRowCount( final int rowCount )
	{
		for ( SurveyPage sp : getPages() )
		{
			if ( sp.hasUnsupportedQuestion() )
			{
				return false;
			}
			for ( Question q : sp.getQuestions() )
			{
				switch ( q.getType() ) {
					// A matrix question with more rows than the given count is not allowed
					case SingleMatrix:
					case MultiMatrix:
						// Both matrix types go through MultiMatrixQuestion here, so a SingleMatrix
						// question must also be of that class or the cast throws
						// ClassCastException.
						MultiMatrixQuestion matrixQuestion = ( MultiMatrixQuestion ) q;
						if ( matrixQuestion.getAlternatives( true ).size() > rowCount )
						{
							return false;
						}
						break;
					default:
						break;
				}
			}
		}
		return true;
	}

	public void setLastPage( final SurveyPage lastPage )
	{
		this.lastPage = lastPage;
		// A null argument clears the field but leaves the page list untouched.
		if ( lastPage == null ) return;

		if ( !pages.isEmpty() )
		{
			SurveyPage oldLastPage = pages.get( pages.size() - 1 );
			// Only the current last entry is replaced, and only when its page number matches. With
			// pages 1, 2, 3, a new page numbered 3 replaces the old 3, while one numbered 4 is
			// appended after it; the list is not re-sorted.
			if ( oldLastPage.getPageNumber() == lastPage.getPageNumber() )
			{
				pages.remove( oldLastPage );
			}
		}
		pages.add( lastPage );
	}

	public void setFirstPage( final SurveyPage firstPage )
	{
		this.firstPage = firstPage;
		if ( firstPage == null ) return;
		if ( !pages.isEmpty() )
		{
			SurveyPage oldFirstPage = pages.get( 0 );
			// Mirrors setLastPage at the front: a page at index 0 with a matching number is
			// replaced, otherwise the new page is inserted before all others.
			if ( oldFirstPage.getPageNumber() == firstPage.getPageNumber() )
			{
				pages.remove( oldFirstPage );
			}
		}
		pages.add( 0, firstPage );
	}
}
