/*
 * A setting view is shown inside a full-screen popup that opens from an anchor text view. attach
 * adds the anchor to the container, inflates the popup frame, and inflates the setting view into
 * the frame's content area. It then wires the anchor to show the popup centred and the dismiss
 * button to close it.
 */
package se.evrivik.lib.mfr.setting;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;

public class PopupSettingView {
    private TextView anchorView;

    public void attach(LayoutInflater inflater, ViewGroup container, Setting.SettingView settingView) {
        anchorView = (TextView) inflater.inflate(LayoutIds.POPUP_ANCHOR, container, false);
        container.addView(anchorView);
        View frame = inflater.inflate(LayoutIds.POPUP_CONTENT, container, false);
        settingView.inflate(inflater, (ViewGroup) frame.findViewById(ViewIds.POPUP_CONTENT_CONTAINER));
        View dismissBtn = frame.findViewById(ViewIds.POPUP_DISMISS);
        final PopupWindow popup = new PopupWindow(frame);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup is focusable so it takes input while it is showing.
        popup.setFocusable(true);
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchorView) {
                popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
            }
        });
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View dismissBtn) {
                popup.dismiss();
            }
        });
    }

    @SuppressWarnings("unused")
    public void setText(String text) {
        // anchorView is set only by attach, so this must be called after attach.
        anchorView.setText(text);
    }
}
