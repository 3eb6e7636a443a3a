/*
 * Lets the user pick one of four button sizes and stores the choice as a string. On start,
 * addListenerOnRadioButton reads the stored size from the "preferences" file and checks the
 * matching radio button. Done maps the checked button back to a size constant, saves it under
 * "button_size" and returns to TalkNow. The radio group field is assigned before the Done listener
 * is set, so the handler can read it.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * allows the user to choose the size of the buttons
 */
public class ButtonSizeActivity extends Activity {
    private RadioGroup radioSizeGroup;
    private RadioButton radioSizeButton;
    private RadioButton radioSizeButtonSmall;
    private RadioButton radioSizeButtonMedium;
    private RadioButton radioSizeButtonLarge;
    private RadioButton radioSizeButtonExtraLarge;

    private static Button mDoneButton;

    private static String TAG = "ButtonSizeActivity";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.button_size);

        // Must run before the Done listener can fire, because it assigns radioSizeGroup, which the
        // handler reads.
        addListenerOnRadioButton();


        // done button
        mDoneButton = (Button) this.findViewById(R.id.doneButton);
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((Button) view).setHighlightColor(getResources().getColor(R.color.yellow));
                // Kept when no button is checked, because getCheckedRadioButtonId then returns -1,
                // which matches none of the ids below.
                String newSize = TalkNow.buttonSizeDefault;
                int checkedSizeId = radioSizeGroup.getCheckedRadioButtonId();
                // The four ids are distinct, so at most one of these separate checks changes
                // newSize.
                if (checkedSizeId == R.id.radioButtonSmall) {
                    newSize = TalkNow.BUTTON_SIZE_SMALL;
                }
                if (checkedSizeId == R.id.radioButtonMedium) {
                    newSize = TalkNow.BUTTON_SIZE_MEDIUM;
                }
                if (checkedSizeId == R.id.radioButtonLarge) {
                    newSize = TalkNow.BUTTON_SIZE_LARGE;
                }
                if (checkedSizeId == R.id.radioButtonExtraLarge) {
                    newSize = TalkNow.BUTTON_SIZE_EXTRA_LARGE;
                }
                // The file name and key match those read in addListenerOnRadioButton.
                SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("button_size", newSize);
                // commit writes synchronously, so the new size is stored before TalkNow is
                // started.
                editor.commit();

                // return to main activity
                Intent intent = new Intent(view.getContext(), TalkNow.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds no listener: it binds the radio views and checks the button for the stored size.
     */
    public void addListenerOnRadioButton() {
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        String buttonSize;
        try {
            // SharedPreferences.getString throws ClassCastException if the key holds a non-string
            // value; the catch falls back to the default.
            buttonSize = settings.getString("button_size", TalkNow.buttonSizeDefault);
        } catch (Exception e) {
            buttonSize = TalkNow.buttonSizeDefault;
        }

        radioSizeGroup = (RadioGroup) findViewById(R.id.radioButtonSize);
        radioSizeButtonSmall = (RadioButton) findViewById(R.id.radioButtonSmall);
        radioSizeButtonMedium = (RadioButton) findViewById(R.id.radioButtonMedium);
        radioSizeButtonLarge = (RadioButton) findViewById(R.id.radioButtonLarge);
        radioSizeButtonExtraLarge = (RadioButton) findViewById(R.id.radioButtonExtraLarge);

        if (buttonSize.equals(TalkNow.BUTTON_SIZE_SMALL)) {
            radioSizeButtonSmall.setChecked(true);
        } else if (buttonSize.equals(TalkNow.BUTTON_SIZE_MEDIUM)) {
            radioSizeButtonMedium.setChecked(true);
        } else if (buttonSize.equals(TalkNow.BUTTON_SIZE_LARGE)) {
            radioSizeButtonLarge.setChecked(true);
        } else if (buttonSize.equals(TalkNow.BUTTON_SIZE_EXTRA_LARGE)) {
            radioSizeButtonExtraLarge.setChecked(true);
        } else {
            radioSizeButtonSmall.setChecked(true);
        }
    }
}
