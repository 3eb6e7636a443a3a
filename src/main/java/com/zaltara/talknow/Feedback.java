/*
 * Shows a feedback screen with a linked HTML description and two buttons. Send opens a chooser of
 * mail apps with a new message whose recipient and subject are already filled in. Cancel closes
 * the screen with RESULT_CANCELED.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Feedback extends Activity {
	
	@Override
	public void onCreate(Bundle icicle) {
	  super.onCreate(icicle);
	
	  setContentView(R.layout.feedback);
	  
		TextView tv2 = ((TextView) findViewById(R.id.feedbackDescriptionLabel2));
		// The movement method must be set for links in the text to react to taps, and fromHtml
		// turns the string resource's markup into styled text.
		tv2.setMovementMethod(LinkMovementMethod.getInstance());
		tv2.setText(Html.fromHtml(getString(R.string.feedbackDescription2)));
		
	    Button sendButton = (Button)findViewById(R.id.sendMailButton);
	    sendButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
   	        	String[] TO = {"feedback@mail.example"};

   			   	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
   			   	emailIntent.setType("plain/text");

   			   	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
   			   	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TalkNow Feedback");
   			 
   				// The chooser lets the user pick which mail app sends the message, since the
   				// intent names none.
   				Feedback.this.startActivity(
   						Intent.createChooser(emailIntent, getString(R.string.selectEmailClient)));
	        }});

	    Button cancelButton = (Button)findViewById(R.id.cancelMailButton);
        cancelButton.setOnClickListener(new Button.OnClickListener() {

        	@Override
        	public void onClick(View view) {
        	    setResult(RESULT_CANCELED);
        	    finish();
			
		    }});
	}

}
