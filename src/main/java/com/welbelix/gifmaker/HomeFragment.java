/*
 * Builds the start tab. onCreateView inflates its layout, sizes the status-bar placeholder and
 * sends six buttons to one click handler. That handler picks the action by view id and either
 * calls a MainActivity method that makes a GIF or opens SettingActivity.
 */
package com.welbelix.gifmaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welbelix.lib.DisplayUtil;

/**
 * Tab 2, the start tab: the ways to make a GIF, handled by MainActivity, and the settings button.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        DisplayUtil.updateNouch(view.findViewById(R.id.status_bar), getActivity());
        // A new button needs its id both here and in the onClick chain below, or its taps do
        // nothing.
        int[] buttons = {R.id.btn_record, R.id.btn_video, R.id.btn_photos, R.id.btn_gif,
                R.id.btn_compress, R.id.btn_setting};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast needs this fragment to be hosted by MainActivity; under any other activity the
        // first tap throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        int id = v.getId();
        if (id == R.id.btn_record) {
            activity.recordGif();
        } else if (id == R.id.btn_video) {
            activity.pickVideo();
        } else if (id == R.id.btn_photos) {
            activity.pickPhotos();
        } else if (id == R.id.btn_gif) {
            activity.pickGif();
        } else if (id == R.id.btn_compress) {
            activity.pickGifCompress();
        } else if (id == R.id.btn_setting) {
            startActivity(new Intent(activity, SettingActivity.class));
        }
    }
}
