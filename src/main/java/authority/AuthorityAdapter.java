/*
 * Declares a subclass of g_2 that adds no members.
 */
package authority;

import com.microsoft.identity.common.java.authorities.g_2;

public class AuthorityAdapter extends g_2 {
}
