package app.plugin;

/**
 * Constants defining plugin auth types.
 */
public enum AuthType {
  /**
   * Declaration order sets ordinal values, so reordering changes them.
   */
  AUTH,
  EXTERNAL,
  WEB_APP,
  INTERNAL
}
