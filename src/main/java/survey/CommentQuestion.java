/*
 * Models a question that only displays text: a title from the Name field and an optional HTML
 * comment from the Comment field. Each is rendered in a WebView, with a text color taken from
 * resources. It never needs an answer, because validate accepts any response, and its fragment is
 * a CommentFragment that calls bindView.
 */
package survey;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.JsonUtils;

public class CommentQuestion extends Question {

  public CommentQuestion(JSONObject json) throws JSONException {
    super(json);
    setName(JsonUtils.getStringOrNull(json, "Name"));
    setComment(JsonUtils.getStringOrNull(json, "Comment"));
  }

  @Override
  public void bindView(View view, Context context, Survey survey) {
    WebView title = view.findViewById(IdRes.title);
    if (title != null) {
      String html = formatTitle(getName(), context, survey);
      title.loadDataWithBaseURL(
          null,
          wrapHtml(html, context.getResources().getColor(ColorRes.title_text)),
          "text/html",
          "UTF-8",
          null
      );
      title.setBackgroundColor(Color.TRANSPARENT);
    }

    WebView comment = (WebView) view.findViewById(IdRes.description);
    if (comment != null) {
      String commentText = getComment();
      // A null or empty comment hides its WebView. The other branch sets it visible again, which
      // undoes an earlier GONE on the same view.
      if (TextUtils.isEmpty(commentText)) {
        comment.setVisibility(View.GONE);
      } else {
        comment.loadDataWithBaseURL(
            null,
            wrapHtml(commentText, context.getResources().getColor(ColorRes.comment_text)),
            "text/html",
            "UTF-8",
            null
        );
        comment.setBackgroundColor(Color.TRANSPARENT);
        comment.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * Drops the alpha byte and prints red, green and blue as six upper-case hex digits; for example,
   * 0xFF336699 becomes #336699.
   */
  private String toHexColor(int color) {
    return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
  }

  /**
   * The text goes into the body as HTML without escaping, and the style rule sets the color of
   * every element.
   */
  private String wrapHtml(String comment, int color) {
    return
        "<html><head><style type=\"text/css\">"
        + "*{" + "color:" + toHexColor(color) + ";"
        + "}"
        + "</style></head><body>"
        + comment
        + "</body></html>"
    ;
  }

  @Override
  public boolean validate(Context context, String response, List<String> errors) {
    return true;
  }

  @Override
  public QuestionFragment createFragment(Bundle args) {
    return new CommentFragment();
  }

  @Override
  public QuestionType getType() {
    return QuestionType.Comment;
  }
}
