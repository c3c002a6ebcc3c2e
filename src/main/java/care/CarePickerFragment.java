package care;

import app.school.SchoolPickerFragment;
import app.school.StringRes;

/**
 * The care home variant of the picker: provinces, districts and care homes.
 */
public class CarePickerFragment extends SchoolPickerFragment {

    @Override
    protected String getNearbyMessage() {
        return getString(StringRes.careNearby);
    }
}
