package se.evrivik.lib.esmaker;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.log.Logger;
import app.plugin.PluginInfo;

import survey.PublicationListFragment;
import survey.SurveyFragment;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

/**
 * Plugin to handle access to ESMaker services.
 */
public class EsMakerPlugin extends InternalPlugin {
	//
	// Private Members
	//
	private String baseUrl;

	private String apiKey;

	private String portalKey;

	private String publicationId;

	private String publicationTag;

	private int matrixMaxHorizontalAlternatives;

	private int matrixMaxHeaderLength;

	public EsMakerPlugin() {
		super();
	}

	//= Public Overridden Methods ======================================================================

	@Override
	public BasePluginFragment<? extends PluginInfo> fragmentForState(final Bundle args) {

		if (args != null) {
			// A state that already names a publication always opens that survey, even if this
			// plugin has its own publication id.
			final boolean surveyFragment = args.containsKey("se.evrivik.lib.esmaker.SurveyFragment.PublicationId");
			if (surveyFragment)
				return new SurveyFragment();
			else if (getPublicationId() != null) {
				// A configured publication id is written into the caller's bundle so the survey
				// fragment finds it in its arguments.
				args.putString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId", getPublicationId() );
				return new SurveyFragment();
			}
		}

		// With null args or no publication to open, the inherited fragment choice applies.
		return super.fragmentForState(args);
	}


	@Override
	public void setParams(final String params){
		super.setParams(params);
		// Every field is reset first, so empty or unparsable params never keep values from an
		// earlier call.
		baseUrl = null;
		apiKey = null;
		portalKey = null;
		publicationId = null;
		publicationTag = null;
		matrixMaxHorizontalAlternatives = 6;
		matrixMaxHeaderLength = 3;

		if (!TextUtils.isEmpty(params)) {
			try {
				final JSONObject jo = new JSONObject(params);
				// getString throws when any of these three keys is missing; the catch then logs
				// and the fields parsed so far keep their values.
				baseUrl = jo.getString("base_url");
				apiKey = jo.getString("apikey");
				portalKey = jo.getString("portalkey");
				// A null fallback keeps "not configured" distinct from an empty string.
				publicationId = jo.optString("publication_id", null);
				publicationTag = jo.optString("publication_tag", null);
				// The defaults 6 and 3 match the reset values above, so a missing key and no
				// params give the same result.
				matrixMaxHorizontalAlternatives = jo.optInt("matrix_max_horizontal_alternatives", 6);
				matrixMaxHeaderLength = jo.optInt("matrix_max_header_length", 3);
			} catch (Exception e) {
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
	}

	public EsMakerPlugin (final JSONObject json, final Uri src) throws JSONException {
		super(json, src);
	}

	/**
	 * Returns the API key for the portal
	 * @return the API key for the portal
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * Returns the baseURL for the portal
	 * @return the baseURL for the portal
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public PublicationListFragment createListFragment() {
		return new PublicationListFragment();
	}

	public int getMatrixMaxHeaderLength() {
		return matrixMaxHeaderLength;
	}

	public int getMatrixMaxHorizontalAlternatives() {
		return matrixMaxHorizontalAlternatives;
	}

	/**
	 * Returns the portal key
	 * @return the portal key
	 */
	public String getPortalKey() {
		return portalKey;
    }

	/**
	 * Returns the id of the publication to open
	 * @return the id of the publication to open. May be null.
	 */
	public String getPublicationId() {
		return publicationId;
	}

	/**
	 * Returns the tag of the publications to list
	 * @return the tag of the publications to list. May be null.
	 */
    public String getPublicationTag() {
        return publicationTag;
    }
}
