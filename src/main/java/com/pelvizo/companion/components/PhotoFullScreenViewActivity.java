/*
 * Shows one local image file full screen, taking its path from the "arg_file_path" intent extra
 * and loading it with Glide scaled to fit; the close icon finishes the activity with a
 * left-to-right slide.
 */
package com.pelvizo.companion.components;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;

import java.io.File;

public class PhotoFullScreenViewActivity extends DebugLoggingActivity {
    ImageView close;
    ImageView photo;
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_fullscreen);

        if (getIntent() != null) {
            filePath = getIntent().getStringExtra("arg_file_path");
        }

        photo = (ImageView) findViewById(R.id.activity_photo_fullscreen_photo);

        close = (ImageView) findViewById(R.id.activity_photo_fullscreen_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PhotoFullScreenViewActivity.this.finish();
                // The transition is set right after finish, so this enter/exit pair replaces the
                // default closing animation.
                PhotoFullScreenViewActivity.this.overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
            }
        });

        // A missing or empty path, or a path to a file that does not exist, leaves the screen with
        // only the close button working.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            return;
        }

        Glide.with(this)
                .load(file)
                .fitCenter()
                .into(photo);
    }

}
