/*
 * Three levels of requirement: required, recommended and optional.
 */
package auth.token;

public enum Necessity {
    REQUIRED,
    RECOMMENDED,
    OPTIONAL
}
