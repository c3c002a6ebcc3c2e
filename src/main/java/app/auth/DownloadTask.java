package app.auth;

/**
 * A handler waiting for the result of an auth flow (AuthManager.registerHandler): completed on a
 * login or logout, cancelled otherwise.
 */
public interface DownloadTask
{
    void onCompleted();

    void onCancelled();
}
