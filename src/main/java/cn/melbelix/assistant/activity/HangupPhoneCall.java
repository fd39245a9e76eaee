/*
 * Shows a prompt naming the incoming number and, when the pop_ok view is clicked, records a
 * refuse-phone choice in private shared preferences and in the application object, then broadcasts
 * an intent; every click closes the screen.
 */
package cn.melbelix.assistant.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.melbelix.assistant.PJApplication;
import cn.melbelix.assistant.R;

public class HangupPhoneCall extends Activity {

    private TextView numberTx;
    private SharedPreferences sipPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.refuse_phone_layout);
        
        numberTx = (TextView)findViewById(R.id.incoming_info);
        sipPreferences = getSharedPreferences(PJApplication.SHARENAME, MODE_PRIVATE);
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pop_ok:
            // The flag is saved to preferences, which persist, and also set on the application
            // instance, so code reading either one sees the choice; commit writes synchronously.
            sipPreferences.edit().putBoolean(PJApplication.REFUSEPHONE, true).commit();
            PJApplication.getInstance().gl_refuse_phone = true;
            sendBroadcast(new Intent("com.vocloud.refuse_incoming"));
            break;
        default:
            break;
        }
        // Runs for every view id, so other buttons just dismiss without saving anything.
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception while formatting the tip is swallowed, leaving the text view as the
            // layout defined it.
            numberTx.setText(String.format(getResources().getString(R.string.hangup_phone_tips),
                    getIntent().getStringExtra("incomingnumber")));
        } catch (Exception e) {
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
}
