/*
 * Shows a problem-report screen whose description text is rendered from HTML with tappable links.
 * The send button builds a multi-attachment send intent that carries every non-empty stack trace
 * file found in the talknow/stacktraces folder on external storage. The body text lists each
 * attached file with its last-modified time. The cancel button ends the screen with a cancelled
 * result.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReportProblem extends Activity {

	/**
	 * Gives the anonymous click listener the activity to start the chooser from; it is set in
	 * onCreate before any click can arrive.
	 */
	private Context thiz;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.report_problem);
		thiz = this;
		TextView textView = (TextView) findViewById(R.id.reportProblemDescriptionLabel2);
		// Without this movement method, links in the HTML text would show but not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(getString(R.string.reportProblemDescription2)));
		Button sendMailButton = (Button) findViewById(R.id.sendMailButton);
		sendMailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] TO = {"problem.reports@mail.example"};
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TalkNow Problem Report");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
				
				ArrayList<Uri> uris = new ArrayList<Uri>();
				// This first value is overwritten on each pass of the loop below.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/talknow/stacktraces/stack0.txt";
				String fileNames = "";
				// Checks stack0.txt up to stack(mMaxStackTraceFiles-1).txt, so a limit of 3 checks
				// indices 0, 1 and 2. Missing or empty files are skipped, so the attachment list
				// and body text can both be empty.
				for (int each = 0; each < TalkNow.mMaxStackTraceFiles; each++) {
					path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/talknow/stacktraces/stack"+String.valueOf(each)+".txt";
					File f = new File(path);
					if (f.isFile() && f.length() > 0) {
						Uri u = Uri.fromFile(f);
						uris.add(u);
						fileNames = fileNames + "stack"+String.valueOf(each)+".txt     ";
						
						//	Add the last modified date/time to the email text for convenience.
						Date lastModificationDate=new Date(f.lastModified());
						// HH is a 24-hour hour, so morning and afternoon times differ.
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						fileNames = fileNames + fmt.format(lastModificationDate) + "\n";
					}
				}
				emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT   , fileNames);
				// A chooser lets the user pick which app sends the report.
				thiz.startActivity(Intent.createChooser(emailIntent, getString(R.string.sendMail)));
			}
		});
		Button cancelMailButton = (Button) findViewById(R.id.cancelMailButton);
		cancelMailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish ();
			}
		});
	}
}
