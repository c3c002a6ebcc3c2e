package app.school;

import se.torvatec.app.extern.R;

public final class IdRes {
    public static final int arrow = R.id.arrow;
    public static final int content = R.id.content;
    public static final int date = R.id.date;
    public static final int dayList = R.id.dayList;
    public static final int image = R.id.school_image;
    public static final int items = R.id.items;
    public static final int list = R.id.list;
    public static final int message = R.id.message;
    public static final int name = R.id.text_view;
    public static final int nextWeek = R.id.nextWeek;
    public static final int previousWeek = R.id.previousWeek;
    public static final int selectSchool = R.id.selectSchool;
    public static final int status = R.id.status;
    public static final int text = R.id.text;
    public static final int todayMarker = R.id.todayMarker;
    public static final int week = R.id.week;
    public static final int weekDay = R.id.weekDay;
}
