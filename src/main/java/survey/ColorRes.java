package survey;

/** The survey screens' colours. */
public final class ColorRes
{
	public static final int comment_text = R.color.esmaker_comment_text;
	public static final int title_text = R.color.esmaker_title_text;
}
