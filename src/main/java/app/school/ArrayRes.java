package app.school;

import se.torvatec.app.extern.R;

public final class ArrayRes {
    public static final int weekDays = R.array.school_week_days;
}
