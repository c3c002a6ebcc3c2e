package care;

import app.school.PickSchoolFragment;
import app.school.StringRes;

/**
 * The care home variant of the favourites screen.
 */
public class PickCareFragment extends PickSchoolFragment {

    @Override
    protected String getHeaderTitle() {
        return getString(StringRes.careSelectTitle);
    }
}
