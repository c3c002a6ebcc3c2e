package se.evrivik.lib.menu;

/**
 * A plain {@link HeaderFragment}.
 */
public class DefaultPluginFragment extends HeaderFragment
{
}
