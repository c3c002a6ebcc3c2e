package auth;

/**
 * The Mfr login form shown in the login start screen's popup (fragment argument
 * se.evrivik.lib.mfr.auth.Popup).
 */
public class PopupAuthFragment extends DefaultAuthFragment
{
}
