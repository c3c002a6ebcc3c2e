package app.auth;

/**
 * The possible results of an authentication.
 */
public enum AuthResult {
    /**
     * The names are saved in instance state and read back with valueOf, so renaming a constant
     * breaks restoring.
     */
    LOGGED_IN,
    LOGGED_OUT,
    CANCELLED,
    INVALID_CREDENTIALS,
    SERVER_ERROR
}
