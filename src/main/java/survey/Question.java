package survey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.parse.JobParser;
import util.CsvCodec;
import app.support.JsonUtils;

public abstract class Question
{
	/**
	 * Exception used when an unknown question type is encountered.
	 */
	public static class UnknownQuestionTypeException extends RuntimeException
	{
		public UnknownQuestionTypeException(final String typeName)
		{
			super("Unknown question type: " + typeName);
		}
	}
	
	/**
	 * Represents a question response.<br/>
	 * All responses will be a JSON object with the following fields:<br/>
	 * <ul>
	 * <li>freetext - A JSONObject wrapping a map of free texts.</li>
	 * <li>choices - An array of strings containing the id for the choices.</li>
	 * <li>matrix_choices - A JSONObject wrapping a map of matrix choice arrays.</li>
	 * </ul>
	 */
	public static class Response
	{
		/**
		 * Never null. Missing parts stay empty, so callers need no null checks.
		 */
		private final List<String> choices = new ArrayList<String>();
		private final Map<String, List<String>> matrixChoices = new HashMap<String, List<String>>();
		private final Map<String, String> freeText = new HashMap<String, String>();
		
		public Response(final Map<String, String> freeTextData, final List<String> choicesData, final Map<String, List<String>> matrixChoicesData)
		{
			super();
			
			if (freeTextData != null)
				freeText.putAll(freeTextData);
			
			if (choicesData != null)
				choices.addAll(choicesData);
			
			if (matrixChoicesData != null)
				matrixChoices.putAll(matrixChoicesData);
		}
		
		/**
		 * Parses a string as a response value.
		 * 
		 * @param raw
		 *        Raw data as a string.
		 * @return
		 *        The parsed data.
		 */
		public static Response parse(final String raw)
		{
			// Null input yields an empty response.
			if (raw == null)
				return new Response(null, null, null);
			
			try
			{
				final JSONObject root = new JSONObject(raw);
				final JSONObject freeTexts = root.optJSONObject("freetext");
				Map<String,String> freeTexts2 = new HashMap<String, String>();
				if(freeTexts != null)
				{
					final JSONArray names = freeTexts.names();
					if(names != null)
					{
						for(int i = 0 ; i< names.length(); i++)
						{
							final String id = names.getString(i);
							freeTexts2.put(id, freeTexts.getString(id));
						}
					}
				}
				
				// A missing "choices" array leaves the choices empty.
				List<String> choices2 = null;
				
				final JSONArray choices = root.optJSONArray("choices");
				
				if (choices != null)
				{
					choices2 = new ArrayList<String>();
					
					for (int i = 0; i < choices.length(); ++i)
					{
						final String id = choices.getString(i);
						choices2.add(id);
					}
				}
				
				Map<String, List<String>> matrixChoices2 = null;
				
				final JSONObject matrixChoices = root.optJSONObject("matrix_choices");
				
				if (matrixChoices != null)
				{
					matrixChoices2 = new HashMap<String, List<String>>();
					
					final JSONArray keys = matrixChoices.names();
					
					if (keys != null)
					{
						for (int i = 0; i < keys.length(); ++i)
						{
							final String key = keys.getString(i);

							// A row that is not an array throws, and the whole response then falls
							// back to empty.
							final JSONArray matrixRow = matrixChoices.getJSONArray(key);
							
							final List<String> choices3 = new ArrayList<String>();
							matrixChoices2.put(key, choices3);

							for (int s = 0; s < matrixRow.length(); ++s)
							{
								final String id = matrixRow.getString(s);
								choices3.add(id);
							}
						}
					}
				}
				
				return new Question.Response(freeTexts2, choices2, matrixChoices2);
			}
			catch (final JSONException e)
			{
				Logger.warn("Failed parsing response value", e);
				
				return new Response(null, null, null);
			}			
		}
		
		/**
		 * Converts the object to a string.
		 */
		@Override
		public String toString()
		{
			try
			{
				final JSONObject root = new JSONObject();

				// Always writes all three keys, even when they are empty.
				root.put("choices", new JSONArray(choices));

				final JSONObject matrixChoices = new JSONObject();
				for(String key : this.matrixChoices.keySet())
				{
					matrixChoices.put(key, new JSONArray(this.matrixChoices.get(key)));
				}
				root.put("matrix_choices", matrixChoices);
				
				root.put("freetext", new JSONObject(freeText));
				
				return root.toString();
			}
			catch (final JSONException e)
			{
				return "";
			}
		}

		public Map<String, String> getFreeTextMap()
		{
			return freeText;
		}

		public List<String> getChoices()
		{
			return choices;
		}

		public String getFreeText(String id)
		{
			return freeText.get(id);
		}

		public Map<String, List<String>> getMatrixChoices()
		{
			return matrixChoices;
		}
	}
	
	/**
	 * Defines supported question types.<br/>
	 * The {@code parse(String)} method maps a type name from the questionnaire
	 * JSON to a value, using {@link #Unknown} for unhandled names.
	 */
	public enum QuestionType
	{
		/** 
		 * Regular alternative questions.
		 */
		OneChoice, MultiChoice, DropDown, 
		
		// Other question types.
		FreeText, Comment, HPS,
		
		// Matrix question types.
		SingleMatrix, MultiMatrix,
		
		// Unknown type.
		
		Unknown;
		
		static QuestionType parse(final String name)
		{
			try
			{
				// valueOf needs the exact constant name and case. Any other name, including null,
				// maps to Unknown.
				return QuestionType.valueOf(name);
			}
			catch (final Exception e)
			{
				Logger.warn("Unhandled question type: " + name);

				return QuestionType.Unknown;
			}
		}
	}
	
	private String id;
	private String name;
	private String comment;
	private boolean active;
	private boolean required;
	private boolean breakout;
	private int sortOrder;
	private int minimum;
	private int maximum;
	private String selectedPreviousSurveyObjectId;
	
	public Question()
	{
		
	}
	
	private static JobParser<Question> parser;

	/**
	 * Gets a parser for this class.
	 * 
	 * @return The parser.
	 */
	public static JobParser<Question> getParser()
	{
		if (Question.parser == null)
			Question.parser = new JobParser<Question>()
			{
				@Override
				public List<Question> parseList(final String content)
				{
					final List<Question> results = new ArrayList<Question>();

					try
					{
						final JSONArray data = new JSONArray(content);

						for (int i = 0; i < data.length(); ++i)
						{
							final JSONObject o = data.getJSONObject(i);

							try
							{
								final Question question = parseItem(o);

								// parseItem returns null when there is no QuestionType object, and
								// such items are skipped.
								if (question != null)
									results.add(question);
							}
							catch (final JSONException e)
							{
								Logger.error("Error parsing question from JSON", e);
							}
							catch (final Question.UnknownQuestionTypeException e)
							{
								// Already logged when the type name was parsed.
							}
						}
					}
					catch (final JSONException e)
					{
						Logger.error("Error parsing question as JSON", e);
					}

					return results;
				}

				@Override
				public Question parseItem(final JSONObject json) throws JSONException
				{
					final JSONObject type = json.optJSONObject("QuestionType");

					if (type != null)
					{
						final String typeName = type.optString("Name");

						final QuestionType questionType = QuestionType.parse(typeName);
						
						switch (questionType)
						{
							// One-choice and drop-down questions share the same class.
							case OneChoice:
							case DropDown:
								return new SingleChoiceQuestion(json);
								
							case MultiChoice:
								return new MultiChoiceQuestion(json);
								
							case FreeText:
								return new FreeTextQuestion(json);
								
							case Comment:
								return new CommentQuestion(json);
								
							case HPS:
								return new HpsQuestion(json);
								
							case SingleMatrix:
								return new SingleMatrixQuestion(json);
								
							case MultiMatrix:
								return new MultiMatrixQuestion(json);
								
							case Unknown:
								throw new Question.UnknownQuestionTypeException(typeName);
						}
					}

					return null;
				}
			};

		return Question.parser;
	}
	
	public void bindView(final View view, final Context context, final Survey survey)
	{
		final TextView titleView = (TextView)view.findViewById(IdRes.title);
		if (titleView != null)
		{
			titleView.setText(formatTitle(getName(), context, survey));
		}
		
		final TextView commentView = (TextView)view.findViewById(IdRes.description);
		if (commentView != null)
		{
			final String comment = getComment();

			// The comment view is hidden when the comment is null or empty.
			if (TextUtils.isEmpty(comment))
			{
				commentView.setVisibility(View.GONE);
			}
			else
			{
				commentView.setText(comment);
				commentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected String formatTitle(final String title, final Context context, final Survey survey)
	{
		if (getSelectedPreviousSurveyObjectId() == null || survey == null)
			return title;
		// "[text]" is replaced with the chosen text of an earlier question. For example, "How was
		// [text]?" with "Lunch" chosen becomes "How was Lunch?".
		if(title.indexOf("[text]") == -1)
			return title;
		final Question question = survey.findQuestion(getSelectedPreviousSurveyObjectId());
		if(question == null)
			return title;
		
		
		String responseData = survey.getLocalState(context).getAnswerFor(question);
		
		String selectedValue = question.getSelectedChoiceText(responseData);
		
		// When nothing is chosen, the placeholder is removed.
		if(selectedValue == null)
			selectedValue = "";
		
		return title.replace("[text]", selectedValue);
	}
	
	public Question(final JSONObject json) throws JSONException
	{
		setId(JsonUtils.getStringOrNull(json, "Id"));
		setName(Question.cleanText(JsonUtils.getStringOrNull(json, "Name")));
		setComment(cleanText(JsonUtils.getStringOrNull(json, "Comment")));
		// Questions default to active with sort order 0.
		setActive(json.optBoolean("Active", true));
		setSortOrder(json.optInt("SortOrder", 0));
		
		final JSONObject requiredSetting = json.optJSONObject("RequiredSetting");
		
		// Without RequiredSetting, the question is not required and both the minimum and maximum
		// are 0.
		if(requiredSetting != null)
		{
			setRequired(requiredSetting.optBoolean("Required", false));
			setMinimum(requiredSetting.optInt("Minimum", 0));
			setMaximum(requiredSetting.optInt("Maximum", 0));
		}
		
		final JSONObject settings = json.optJSONObject("Settings");
		
		if(settings!= null)
		{
			// Without Settings, there is no placeholder source and no breakout.
			setSelectedPreviousSurveyObjectId(settings.optString("SelectedPreviousSurveyObjectId", null));
			setBreakout(settings.optBoolean("Breakout", false));
		}
	}
	
	/**
	 * Cleans up a text read from the questionnaire JSON.
	 * @param source	Raw data.
	 * @return The cleaned text.
	 */
	static String cleanText(final String source)
	{
		return CsvCodec.clean(source);
	}
	
	/**
	 * Determines whether the question should be broken out from it's source matrix.
	 *
	 * @return True if the question should be broken out, false if not.
	 */
	public boolean isBreakout()
	{
		return breakout;
	}
	
	/**
	 * Validates the question response.
	 * 
	 * @param context
	 *        The interface to the question's container.
	 * @param responseData
	 *        The question's response as a string.
	 * @param errors
	 *        List of error messages generated by the validation (empty if none, otherwise contains localized error messages).
	 * @return
	 *        True if valid, false otherwise.
	 */
	public abstract boolean validate(
		final Context context,
		final String responseData,
		final List<String> errors);

	/**
	 * Extracts the response data.
	 * 
	 * @param responseData
	 *        The raw response data (may be null). 
	 * @return
	 *        The response data.
	 */
	public Response parseResponse(final String responseData)
	{
		return Response.parse(responseData);
	}
	
	/**
	 * Converts a response object to its string representation.
	 * 
	 * @param response
	 *        The response to convert.
	 * @return
	 *        The string encoded response.
	 */
	public String responseToString(final Response response)
	{
		return response.toString();
	}

	public String getComment()
	{
		return this.comment;
	}
	
	public abstract QuestionFragment createFragment(Bundle arguments);

	public String getId()
	{
		return this.id;
	}
	
	public int getMaximum()
	{
		return maximum;
	}
	
	public int getMinimum()
	{
		return minimum;
	}
	
	public String getSelectedPreviousSurveyObjectId()
	{
		return this.selectedPreviousSurveyObjectId;
	}

	/**
	 * The base version returns an empty string, so for types that don't override it the
	 * placeholder is simply removed.
	 */
	protected String getSelectedChoiceText(final String responseData)
	{
		return "";
	}
	
	public int getSortOrder()
	{
		return this.sortOrder;
	}
	
	public String getName()
	{
		return this.name;
	}

	public abstract QuestionType getType();

	public boolean isActive()
	{
		return this.active;
	}
	
	public boolean isRequired()
	{
		return this.required;
	}

	public void setActive(final boolean active)
	{
		this.active = active;
	}
	
	public void setBreakout(final boolean breakout)
	{
		this.breakout = breakout;
	}
	
	public void setComment(final String comment)
	{
		this.comment = comment;
	}
	
	public void setId(final String id)
	{
		this.id = id;
	}
	
	public void setMaximum(final int maximum)
	{
		this.maximum = maximum;
	}
	
	public void setMinimum(final int minimum)
	{
		this.minimum = minimum;
	}
	
	public void setSelectedPreviousSurveyObjectId(final String selectedPreviousSurveyObjectId)
	{
		this.selectedPreviousSurveyObjectId = selectedPreviousSurveyObjectId;
	}
	
	public void setRequired(final boolean required) 
	{
		this.required = required;
	}
	
	public void setSortOrder(final int sortOrder) 
	{
		this.sortOrder = sortOrder;
	}
	
	public void setName(final String name)
	{
		this.name = name;
	}
}
