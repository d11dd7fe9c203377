/*
 * Lets the user choose the application's volume action through a radio group. On creation it reads
 * the current value from the application object, checks the matching button, then attaches the
 * listener that writes 0 or 1 back.
 */
package com.wellelor.camera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class VolumeSettingActivity extends AppCompatActivity {
    private OcrApplication ocrApplication = null;
    /**
     * Maps the volume_scale button to 0 and any other checked id to 1, storing the result on the
     * shared application object.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.volume_scale) {
                        ocrApplication.setVolumeAction(0);
                    } else {
                        ocrApplication.setVolumeAction(1);
                    }

                }
            };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must be assigned before the listener is attached, since the listener dereferences it.
        ocrApplication = (OcrApplication) getApplication();
        // noinspection ConstantConditions
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.volume_set_group);
        // Any stored value other than 0 selects the volume_mode button.
        RadioButton volumeSetting = ocrApplication.getVolumeAction() == 0
                ? (RadioButton) findViewById(R.id.volume_scale) : (RadioButton) findViewById(R.id.volume_mode);
        // Done before the listener is attached, so restoring the saved choice does not call
        // setVolumeAction again.
        volumeSetting.setChecked(true);
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
    }


}
