/*
 * Exports the app's notes to a named folder on external storage, together with the picture and
 * recording files that belong to them. onCreate needs write permission and a backups directory
 * before it wires any button. It then proposes a free folder name, and the export button passes
 * the typed name to writeExportFiles. writeExportFiles builds notes.xml from every category and
 * phrase, copies matching media, and hands the copies to the media scanner. It returns the folder
 * path, or an empty string after storing the failure text in errorMsg, which the click handler
 * then shows.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Create export directories. Copy TalkNow files to the export directory.
 */
public class BackupActivity extends Activity {
	/**
	 * Lets the anonymous listeners and dialog builders use this activity as their Context.
	 */
	protected BackupActivity thiz;
	/**
	 * Set by writeExportFiles when it fails; the export click handler reads it only after an empty
	 * path comes back.
	 */
	private String errorMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thiz = this;
        setContentView(R.layout.backup);

        // Without write permission the layout is shown, but no button gets a listener.
        if (!Utils.checkPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Toast.makeText(getApplicationContext(), getString(R.string.storagePermissionMissing), Toast.LENGTH_LONG).show();
        } else {
            // The notes.xml name is used only to get its parent, the backups root; if that
            // directory cannot be created, the early return leaves both buttons without listeners.
            String tmpFileString = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/talknow/backups/notes.xml";
            File tmpFile = new File(tmpFileString);
            File tmpPath = tmpFile.getParentFile();
            if (!tmpPath.exists()) {
                if (!tmpPath.mkdirs()) {
                    Toast alert = Toast.makeText(thiz, R.string.noExternalStorage, Toast.LENGTH_LONG);
                    alert.show();
                    return;
                }
            }

            // The result is ignored here, unlike the checked calls in the copy step of
            // writeExportFiles.
            Utils.createMediaDirectory(thiz, "/talknow/backups");

            // set default file name (proposal)
            EditText tmpFileNameInput = (EditText) findViewById(R.id.fileName);
            Date now = new Date();

            // generate unique file name
            final Locale locale = getResources().getConfiguration().locale;
            // The date pattern is formatted with the device locale, so digits can differ between
            // locales.
            String tmpPage = "Backup " + new SimpleDateFormat("yyyy-MM-dd", locale).format(now.getTime());
            tmpFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/backups/" + tmpPage);
            // Suffixes count up from 1 until a name is free: if "Backup <date>" and "Backup <date>
            // (1)" both exist, the loop ends at i = 2 and proposes "Backup <date> (2)".
            if (tmpFile.exists()) {
                int i = 0;
                do {
                    i++;
                    tmpFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/backups/"
                            + tmpPage + " (" + String.valueOf(i) + ")");
                } while (tmpFile.exists());
            }

            // fill default name
            tmpFileNameInput.setText(tmpFile.getName());

            // set up export button
            Button tmpButton = (Button) findViewById(R.id.exportButton);
            tmpButton.setHapticFeedbackEnabled(true);
            // Runs the whole export on the UI thread and then shows a dialog with either the
            // folder path or the error.
            tmpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Button) v).setHighlightColor(getResources().getColor(R.color.yellow));
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // create alert
                    EditText input = (EditText) findViewById(R.id.fileName);
                    String fileName = input.getText().toString();
                    // An empty string is the only failure signal; the text of the failure is in
                    // errorMsg.
                    String filePath = writeExportFiles(fileName);
                    if (!filePath.equals("")) {
                        String exportFile = getString(R.string.export_file_path) + " " + filePath;
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setMessage(exportFile).setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Whichever dialog is shown, OK returns to TalkNow with
                                        // CLEAR_TOP, so this screen is closed either way.
                                        Intent intent = new Intent(getBaseContext(), TalkNow.class);
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Utils.scanMediaFiles(thiz, filePath);
                        String errorMessage = getString(R.string.error) + " " + errorMsg;
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setMessage(errorMessage).setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getBaseContext(), TalkNow.class);
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // set up cancel button
            Button tmpCancelButton = (Button) findViewById(R.id.cancelButton);
            tmpCancelButton.setHapticFeedbackEnabled(true);
            tmpCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Unlike the dialog buttons, cancel starts TalkNow without ACTION_VIEW or
                    // RESET_TASK_IF_NEEDED.
                    Intent intent = new Intent(getBaseContext(), TalkNow.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
	}

	/**
	 * Write XML structure for phrases to an XML file on the SD-Card and copy
	 * the picture and sound files alongside it.
	 *
	 * @param tmpExportName
	 *            export directory name
	 *
	 * @return Full path to the export directory, or an empty string on error.
	 */
	private String writeExportFiles(String tmpExportName) {
		// Becomes the export folder path early on and is replaced by "" if any IOException reaches
		// the outer catch.
		String tmpFilePathString = null;
		FileOutputStream fos = null;
		OutputStream buf = null;
		// Factory API that enables applications to obtain a
		// Transformer that can convert XML to a String of XML.
		TransformerFactory tf;
		Transformer t;

		// ids of all exported phrases
		List<String> phraseIdList = new ArrayList<>();
		// Directory creation, opening notes.xml and any XML failure (rethrown as IOException) all
		// end in the outer catch and an empty return value.
		try {
			tmpFilePathString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/backups/"
					+ tmpExportName;
			String tmpNotesString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/backups/"
					+ tmpExportName + "/notes.xml";
			File tmpFile = new File(tmpNotesString);
			File tmpPath = tmpFile.getParentFile();
			// A name that already exists as a folder is reused, and its notes.xml is overwritten
			// by the stream opened below.
			if (!tmpPath.exists()) {
				if (!tmpPath.mkdirs()) {
					throw new IOException("Path to file could not be created: " + tmpNotesString);
				}
			}

			// create a file (.nomedia) so those images are not added to the gallery
			Utils.createMediaDirectory(thiz, "/talknow/backups/" + tmpExportName);

			// collection of all files to be added to the media library
			List<String> mediaScannerFiles = new ArrayList<String>();

			// Output to fileOutputStream, exception if couldn't create file
			fos = new FileOutputStream(tmpNotesString);
			buf = new BufferedOutputStream(fos);

			// Getting XML contents to be exported
			List<Category> allCategories = Utils.getAllCategories("_id");
			List<Phrase> allPhrases = Utils.getAllPhrases();
			// Build XML
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder;
				docBuilder = dbf.newDocumentBuilder();
				// Create the XML data structure.
				Document document = docBuilder.newDocument();

				// create root element 'notes'
				org.w3c.dom.Element rootElement = document.createElement("notes");
				document.appendChild(rootElement);

				// create category for each unique category
				for (Category category : allCategories) {
					String id = category.getId();
					String title = category.getTitle();
					String saveCategory = category.getCategory();

					// Only category rows with an empty title and a non-empty category are written;
					// they get an empty title attribute and no text, so a reader can tell them
					// from phrase notes.
					if (title.equals("") && !saveCategory.equals("")) {
						org.w3c.dom.Element currentElement = document.createElement("note");
						currentElement.setAttribute("id", id);
						currentElement.setAttribute("category", saveCategory);
						currentElement.setAttribute("title", "");
						rootElement.appendChild(currentElement);
					}
				}

				// create note for each phrase
				for (Phrase phrase : allPhrases) {
					String id = phrase.getId();
					String saveTitle = phrase.getTitle();
					String saveCategory = phrase.getCategory();
					String text = phrase.getPhrase();
					// Phrases with an empty title are left out, and because their ids never reach
					// phraseIdList, their media files are skipped too.
					if (!saveTitle.equals("")) {
						org.w3c.dom.Element currentElement = document.createElement("note");
						currentElement.setAttribute("id", id);
						currentElement.setAttribute("category", saveCategory);
						currentElement.setAttribute("title", saveTitle);
						currentElement.appendChild(document.createTextNode(text));
						rootElement.appendChild(currentElement);
						phraseIdList.add(id);
					}
				}

				tf = TransformerFactory.newInstance();
				t = tf.newTransformer();

				// Produces indented UTF-8 XML 1.0 with the XML declaration kept.
				Properties oprops = new Properties();
				oprops.setProperty(OutputKeys.INDENT, "yes");
				oprops.setProperty(OutputKeys.METHOD, "xml");
				oprops.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				oprops.setProperty(OutputKeys.VERSION, "1.0");
				oprops.setProperty(OutputKeys.ENCODING, "UTF-8");
				t.setOutputProperties(oprops);

				// transform to file
				t.transform(new DOMSource(document.getDocumentElement()), new StreamResult(buf));
				// Closing writes out what the buffer still holds; a failure fails the export.
				buf.close();
			} catch (Exception e) {
				// The outer catch later overwrites this text with the message of the IOException
				// thrown next.
				errorMsg = e.getMessage();
				throw new IOException("Could not create notes.xml.");
			}

			// copy image and sound files to export directory
			try {
				String relativeExportDir = "/talknow/backups/" + tmpExportName;
				String exportDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/backups/"
						+ tmpExportName;
				String tmpPath1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/pictures";
				File tmpPictureFile = new File(tmpPath1);
				// With no pictures folder on the device, no pictures subfolder is made in the
				// export.
				if (tmpPictureFile.exists() && tmpPictureFile.isDirectory()) {
					tmpPath1 = exportDir + "/pictures";
					File tmpExportDirFile = new File(tmpPath1);
					if (!tmpExportDirFile.exists()) {
						if (!tmpExportDirFile.mkdirs()) {
							throw new IOException("Could not create backup directory: " + tmpPath1);
						}
					}
					// Here the nomedia step must succeed; a false result aborts the copy step
					// through this inner catch.
					if (!Utils.createMediaDirectory(thiz, relativeExportDir + "/pictures")) {
						throw new IOException("Could not create nomedia file: " + relativeExportDir + "/pictures");
					}

					File[] dirList = tmpPictureFile.listFiles();
					for (int j = 0; j < dirList.length; j++) {
						tmpPictureFile = dirList[j];
						// phrase files are only copied if their phrase was exported
						Pattern pattern = Pattern.compile("phrase([0-9]*)(.*)");
						Matcher matcher = pattern.matcher(tmpPictureFile.getName());
						boolean doAdd = true;
						if (matcher.matches()) {
							String currentId = matcher.group(1);
							if (currentId == null || currentId.equals("") || !phraseIdList.contains(currentId)) {
								doAdd = false;
							}
						}
						// Only copies that report success are queued for the media scanner.
						if (doAdd && Utils.copyFile(tmpPictureFile, new File(exportDir + "/pictures/" + tmpPictureFile.getName()))) {
							mediaScannerFiles.add (exportDir + "/pictures/" + tmpPictureFile.getName());
						}
					}
				}

				// Same directory, nomedia and id-filter steps as for pictures, applied to the
				// recordings folder.
				tmpPath1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/recordings";
				tmpPictureFile = new File(tmpPath1);
				if (tmpPictureFile.exists() && tmpPictureFile.isDirectory()) {
					tmpPath1 = exportDir + "/recordings";
					File tmpExportDirFile = new File(tmpPath1);
					if (!tmpExportDirFile.exists()) {
						if (!tmpExportDirFile.mkdirs()) {
							throw new IOException("Could not create backup directory: " + tmpPath1);
						}
					}
					if (!Utils.createMediaDirectory(thiz, relativeExportDir + "/recordings")) {
						throw new IOException("Could not create nomedia file: " + relativeExportDir + "/recordings");
					}

					File[] dirList = tmpPictureFile.listFiles();
					for (int j = 0; j < dirList.length; j++) {
						tmpPictureFile = dirList[j];
						Pattern p = Pattern.compile("phrase([0-9]*)(.*)");
						Matcher m = p.matcher(tmpPictureFile.getName());
						boolean doAdd = true;
						if (m.matches()) {
							String currentId = m.group(1);
							if (currentId == null || currentId.equals("") || !phraseIdList.contains(currentId)) {
								doAdd = false;
							}
						}
						if (doAdd && Utils.copyFile(tmpPictureFile, new File(exportDir + "/recordings/" + tmpPictureFile.getName()))) {
							mediaScannerFiles.add(exportDir + "/recordings/" + tmpPictureFile.getName());
						}
					}
				}
			} catch (Exception e) {
				// show error
				AlertDialog.Builder builder = new AlertDialog.Builder(thiz);
				// The message joins a fixed error string with the exception text.
				String messageStr = getString(R.string.error_no_document) + " " + e.getMessage();
				builder.setMessage(messageStr).setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getBaseContext(), TalkNow.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// add media library entries
			String[] mediaScannerFilesArray = new String[mediaScannerFiles.size()];
			mediaScannerFilesArray = mediaScannerFiles.toArray(mediaScannerFilesArray);
			Utils.scanMediaFiles(this, mediaScannerFilesArray);
		} catch (IOException ioe) {
			tmpFilePathString = "";
			errorMsg = ioe.getMessage();
		} finally {
			// Also closes the stream when the XML step fails before its own close call.
			if (buf != null) try {
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tmpFilePathString;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() { super.onStop(); }

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() { super.onUserLeaveHint(); }

	@Override
	public void onStart() {
		super.onStart();
	}
}
