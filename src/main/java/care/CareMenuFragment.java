package care;

import app.school.SchoolMenuFragment;
import app.school.StringRes;

/**
 * The care home variant of the school menu: the same menu, worded for care homes.
 */
public class CareMenuFragment extends SchoolMenuFragment {

    @Override
    protected String getHeaderTitle() {
        return getString(StringRes.careSelectTitle);
    }

    @Override
    protected String getMessage(boolean schoolMissing) {
        return schoolMissing ? getString(StringRes.careNoHome) : super.getMessage(false);
    }
}
