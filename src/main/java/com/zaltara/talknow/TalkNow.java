/*
 * A talking-button board: phrase rows from the phrase content provider are shown as tappable
 * buttons grouped by category, and a tap plays the phrase's recording from external storage or
 * speaks its text with text-to-speech. onCreate seeds the database on first run through a
 * background thread that then relaunches this activity, handles ACTION_DELETE intents, builds the
 * fixed top button rows and the category list, and ends by calling showCategoryPhrases for the
 * current category. Static fields such as mCurrentCategory keep their values across the new
 * instances that the CLEAR_TOP relaunches create. onResume sets up volume, speech engine, battery
 * receiver and wake lock, and onPause, onStop and onDestroy take them down again.
 */
package com.zaltara.talknow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalkNow extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Category value of the rows shown in the fixed top button table; showCategories never makes a
	 * category button for it, and mCategories always holds it so these rows never count as
	 * uncategorized.
	 */
	public static String mDefaultButtonsCategory = "__defaultButtons__";

	/**
	 * Tag given to the wake lock created in onResume.
	 */
	private static final String TAG = "TalkNow";

	/**
	 * Player for the recording that is playing now; sayMessage and onPause release it and set it
	 * back to null, so this activity holds at most one player at a time.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Number of rotating crash files, stack0.txt up to stack4.txt, that setUpStackTracing chooses
	 * from.
	 */
	public static int mMaxStackTraceFiles = 5;

	/**
	 * Path of the crash file picked by setUpStackTracing; the uncaught exception handler writes to
	 * it.
	 */
	private String mStackTraceFile;

	// Projection array. Creating indices for this array instead of doing
	// dynamic lookups improves performance.
	private static final String[] PROJECTION = new String[] {
			"_id", // 0
			"title", // 1
			"category", // 2
			"color", // 3
	};

	/**
	 * Column order used by every phrase query; it must stay in step with the PHRASE_COLUMN_INDEX_*
	 * constants below, which read the cursor by position.
	 */
	public static final String[] PROJECTION_PHRASE = new String[] {
			"_id", // 0
			"title", // 1
			"category", // 2
			"phrase", // 3
	};

	/**
	 * Column order for category queries, read through the CATEGORY_COLUMN_INDEX_* constants.
	 */
	public static final String[] PROJECTION_CATEGORY = new String[] {
			"_id", // 0
			"title", // 1
			"category", // 2
	};

	/**
	 * Positions into PROJECTION; initializePhrases reads only the _id position to find the row to
	 * update.
	 */
	public static final int COLUMN_INDEX_ID = 0;
	public static final int COLUMN_INDEX_TITLE = 1;
	public static final int COLUMN_INDEX_CATEGORY = 2;

	public static final int PHRASE_COLUMN_INDEX_ID = 0;
	public static final int PHRASE_COLUMN_INDEX_TITLE = 1;
	public static final int PHRASE_COLUMN_INDEX_CATEGORY = 2;
	public static final int PHRASE_COLUMN_INDEX_PHRASE = 3;

	public static final int CATEGORY_COLUMN_INDEX_ID = 0;
	public static final int CATEGORY_COLUMN_INDEX_TITLE = 1;
	public static final int CATEGORY_COLUMN_INDEX_CATEGORY = 2;

	/**
	 * Reused by onCreate for the top button rows, then closed and queried again by each
	 * showCategoryPhrases call; optionsDispatch also puts a new cursor here.
	 */
	private Cursor mCursorPhrase;
	private Cursor mCursorCategory;

	/**
	 * Static resolver set in onCreate; every provider query and insert in this class goes through
	 * it or through getContentResolver().
	 */
	protected static ContentResolver mResolver;

	/**
	 * Holds one row per category button; it is filled by showCategories and left unused on small
	 * portrait screens.
	 */
	protected static TableLayout mCategoryTableView;
	private TableLayout mDefaultTableView;
	private TableLayout mDynamicTableView;
	private TableLayout mCategoryTextTable;
	/**
	 * Button for the general category "", used to clear the highlight when no current category
	 * button is recorded yet.
	 */
	protected static Button mGeneralCategoryButton;
	/**
	 * Category button drawn bold and larger; the category click handler swaps it, and
	 * menu_editCategory reads its row id tag.
	 */
	protected static Button mCurrentCategoryButton;

	/**
	 * Category whose phrases are shown; "" is the general category. It is static, so it survives
	 * the relaunches that the menus and the seeding thread start.
	 */
	protected static String mCurrentCategory;
	/**
	 * Always begins with "" and mDefaultButtonsCategory, followed by each category found by
	 * onCreate in provider order.
	 */
	static List<String> mCategories;
	/**
	 * Maps a category name to the _id of its empty-title marker row; showCategories puts that id
	 * on the button so it can be edited or deleted.
	 */
	protected static Map<String, String> mCategoryIds;

	public static final int MENU_ITEM_DELETE = 1;
	public static final int MENU_ITEM_INSERT = 2;

	/**
	 * Phrase container last tapped or long-pressed; menu_editPhrase opens the editor on its row
	 * id.
	 */
	private LinearLayout mCurrentPhraseButton;

	private Button mHelpButton;

	/**
	 * Reference to this activity for the listeners and handler that call startActivity.
	 */
	protected TalkNow thiz;

	private Button mVolumeButton;

	private TextToSpeech mTts;

	/**
	 * Music stream volume from before this app changed it, taken in onResume only when null;
	 * onPause and onDestroy set it back and clear it, so the value taken is the one from before
	 * the app applied its own level.
	 */
	protected static Integer mInitialVolume;

	/**
	 * Volume level in percent of the stream maximum, used when the preference is unset: with a
	 * maximum of 15 it gives 15 * 80 / 100 = 12.
	 */
	protected static long volumeLevelDefault = 80;

	/**
	 * Request code that onActivityResult matches for the speech data check.
	 */
	private int MY_DATA_CHECK_CODE = 1;

	/**
	 * Battery button, static so it can be reached outside this class; the blink task changes its
	 * background and label text.
	 */
	protected static TextView mBatteryButton;

	/**
	 * Background drawable the battery button had from its layout; the blink task compares with it
	 * to tell which phase it is in and puts it back.
	 */
	private Drawable mBatteryOriginalBackground;

	/**
	 * While true the blink task swaps the battery button between red and its original background;
	 * onCreate resets it to false.
	 */
	protected static Boolean mBatteryIsLow;

	/**
	 * Battery percent text; when non-null the blink task adds it to the button label, for example
	 * "\n(42%)".
	 */
	protected static String mBatteryLevel;

	/**
	 * Created while the activity is built on the main thread, so the blink task posted here runs
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Zero until onCreate schedules the blink task, which keeps the same instance from scheduling
	 * it twice.
	 */
	private Long mStartTime = 0L;

	protected static AudioManager mAudioManager;

	/**
	 * Registered in onResume and unregistered by whichever of onPause, onStop or onDestroy runs
	 * first; setting it to null there stops a second unregister.
	 */
	private BroadcastReceiver mIntentReceiver; // battery status

	private Button mDrawingButton;

	/**
	 * Name of the private preferences file that holds volume, button size, wake lock choice and
	 * the seeding flags.
	 */
	protected static final String PREFS = "preferences";

	/**
	 * Volume level in percent, read as a long in onResume.
	 */
	protected static final String PREFS_VOLUME = "volume";

	/**
	 * One of the BUTTON_SIZE_* strings, passed to Sizes to choose the layout.
	 */
	protected static final String PREFS_BUTTON_SIZE = "button_size";

	/**
	 * Stored as the string "true" or "false"; onResume takes the wake lock only on an exact
	 * "true".
	 */
	protected static final String PREFS_USE_WAKE_LOCK = "useWakeLock";

	/**
	 * Screen lock taken in onResume when the preference asks for it and released in onPause,
	 * onStop or onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Base URI of the phrase table; the same provider holds phrase rows and category marker rows.
	 */
	public static Uri mPhrasesUri = PhraseData.PhraseColumns.CONTENT_URI;

	public static Display mDisplay;

	public static DisplayMetrics mDisplayMetrics;

	/**
	 * Layout measurements built from the display and the saved button size; they supply the
	 * content view, items per row, text sizes and maximum widths.
	 */
	protected static Sizes mSizes;

	/**
	 * Value of the tag_view_type tag that marks category buttons, so onContextItemSelected opens
	 * CategoryEditor for them.
	 */
	protected static String TAG_TYPE_CATEGORY = "category";

	/**
	 * Tag value that marks phrase containers, which are edited in PhraseEditor.
	 */
	protected static String TAG_TYPE_PHRASE = "phrase";

	/**
	 * Set once the full resource phrase list has been written to the provider.
	 */
	protected static final String PREFS_INIT_PHRASES = "phrasesInitialized";

	/**
	 * Set once the rows of mDefaultButtonsCategory have been written.
	 */
	protected static final String PREFS_INIT_DEFAULT_PHRASES = "defaultPhrasesInitialized";

	/**
	 * Popup content inflated on first use and reused by each later showOptionsPopup call.
	 */
	private static View optionsPopupView;

	/**
	 * Builds the whole screen in this order: crash logging, sizes from the saved button size,
	 * pending deletion, database seeding, top button rows, category list, current category
	 * phrases, control buttons and the blink timer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.thiz = this;

		mResolver = getContentResolver();

		mDisplayMetrics = getResources().getDisplayMetrics();

		// Runs first so the crash handler is installed before the rest of onCreate touches storage
		// and the provider.
		setUpStackTracing();

		// Installs a VM policy built with no detections, in place of any earlier VM policy.
		StrictMode
				.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mDisplay = windowManager.getDefaultDisplay();

		// A stored value of another type makes getString throw, and the catch then falls back to
		// the default size.
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		String saved = TalkNow.buttonSizeDefault;
		try {
			saved = prefs.getString(PREFS_BUTTON_SIZE,
					TalkNow.buttonSizeDefault);
		} catch (Exception e) {
			saved = TalkNow.buttonSizeDefault;
		}
		mSizes = new Sizes(mDisplay, saved);

		Intent intent = getIntent();
		// These flags go on this activity's own intent, which the click handlers read back through
		// getIntent().
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		final String action = intent.getAction();
		// Intents from the context menu's delete choice land here; the second path segment of the
		// row URI is the row id, for example "42" for a URI ending in /42, and it names the
		// phrase42.jpg picture and phrase42.3gp recording.
		if (Intent.ACTION_DELETE.equals(action)) {

			// user clicked "delete phrase": remove its files and the entry
			Uri uriFromIntent = intent.getData();

			// A missing file or malformed URI is ignored here so that the provider row below is
			// still deleted.
			try {

				// picture
				String relativePictureFileName = "/talknow/pictures/phrase"
						+ uriFromIntent.getPathSegments().get(1)
						+ ".jpg";
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ relativePictureFileName);
				if (null != f) {
					f.delete();
				}

			} catch (Exception e) {

			}

			try {

				// sound file
				String relativeSoundFileName = "/talknow/recordings/phrase"
						+ uriFromIntent.getPathSegments().get(1)
						+ ".3gp";
				File f = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ relativeSoundFileName);
				if (null != f) {
					f.delete();
				}

			} catch (Exception e) {

			}

			// Deletes the row itself; for a category button this removes only its empty-title
			// marker row.
			getContentResolver().delete(uriFromIntent, null, null);

		}

		// Always work on the phrase list uri.
		intent.setData(PhraseData.PhraseColumns.CONTENT_URI);

		// On API level 9 and below the activity runs full screen with no title;
		// requestWindowFeature has to come before setContentView.
		if (Build.VERSION.SDK_INT <= 9) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// macht Activity zu Full Screen Mode
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Set the view layout.
		setContentView(mSizes.getMainContentView());

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		boolean initPhrases = preferences.getBoolean(PREFS_INIT_PHRASES, false);
		boolean initDefaultPhrases = preferences.getBoolean(
				PREFS_INIT_DEFAULT_PHRASES, false);
		// When either seeding flag is unset a blocking progress dialog is shown and
		// InitializePhrasesThread fills the provider; its handler relaunches this activity when
		// done, and meanwhile the rest of onCreate builds the screen from whatever rows exist now.
		if (!initPhrases || !initDefaultPhrases) {
			progressDialog = ProgressDialog
					.show(TalkNow.this, getString(R.string.initDatabase),
							getString(R.string.initDatabase2), true, false);
			Thread t = new InitializePhrasesThread();
			t.start();
		}

		// Fills the top button table with rows of mDefaultButtonsCategory, oldest first by the
		// created column.
		mDefaultTableView = (TableLayout) findViewById(R.id.defaultPhraseTable);

		List<String> categories = new ArrayList<String>();
		final Uri categoriesUri = PhraseData.PhraseColumns.CONTENT_URI;

		final String myWhere = "category = ?";
		final String[] myWhereParams = new String[] { mDefaultButtonsCategory };
		final String orderBy_ = "created";
		mCursorPhrase = mResolver.query(categoriesUri, PROJECTION_PHRASE,
				myWhere, myWhereParams, orderBy_);

		// The loop reads by position and calls moveToNext once per pass, so getCount() passes
		// visit each row once.
		mCursorPhrase.moveToFirst();

		TableRow trDefaults = null;
		int num = 0;

		int DefaultButtonsPerRow = mSizes.getItemsPerDefaultRow();

		for (int i = 0; i < mCursorPhrase.getCount(); i++) {

			String title = mCursorPhrase.getString(PHRASE_COLUMN_INDEX_TITLE);
			String phrase = mCursorPhrase
					.getString(PHRASE_COLUMN_INDEX_PHRASE);
			String category = mCursorPhrase
					.getString(PHRASE_COLUMN_INDEX_CATEGORY);

			// An empty title marks the category's own marker row, which gets no button; a leading
			// "_" is only removed in this table, while in the phrase grid it also forces a new
			// row.
			if (!title.equals("") && mDefaultButtonsCategory.equals(category)) {

				if (title.startsWith("_")) {
					title = title.substring(1);
				}

				// llOut is the colored frame and ll the clickable vertical stack of picture over
				// text; the tags on ll let the listeners find the row again.
				LinearLayout llOut = new LinearLayout(this);
				llOut.setBackgroundColor(getResources().getColor(
						R.color.topButtonRow));

				llOut.setPadding(5, 0, 3, 6);

				LinearLayout ll = new LinearLayout(this);

				llOut.addView(ll, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				ll.setOrientation(LinearLayout.VERTICAL);

				// The row id names the picture file and goes into the tags below.
				ll.setTag(R.id.tag_id,
						Long.valueOf(mCursorPhrase
								.getString(PHRASE_COLUMN_INDEX_ID)));
				ll.setTag(R.id.tag_view_type, TalkNow.TAG_TYPE_PHRASE);

				ll.setPadding(1, 1, 1, 1);

				TextView tv = new TextView(this);

				// A picture file is shown only when it exists, is a regular file and is not empty;
				// without one the label gets taller padding to keep a comparable touch area.
				String newFileName = "/talknow/pictures/phrase"
						+ mCursorPhrase.getString(PHRASE_COLUMN_INDEX_ID)
						+ ".jpg";
				String myPicture = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + newFileName;
				File f = new File(myPicture);

				if (f.exists() && f.isFile() && f.length() > 0) {

					tv.setPadding(1, 1, 1, 1);

					ImageView iv = new ImageView(this);

					BitmapFactory.Options bfOptions = new BitmapFactory.Options();
					Bitmap bm = BitmapFactory.decodeFile(myPicture, bfOptions);

					iv.setPadding(1, 1, 1, 1);
					// Picture and label both take their widths from Sizes with the per-row count,
					// using different second arguments.
					iv.setMaxWidth((int) mSizes.getDefaultTextButtonMaxWidth(
							DefaultButtonsPerRow, 2));
					iv.setMinimumWidth((int) mSizes
							.getDefaultTextButtonMaxWidth(
									DefaultButtonsPerRow, 2));
					iv.setBackgroundColor(getResources().getColor(
							R.color.imageBackground));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setAdjustViewBounds(true);
					iv.setImageBitmap(bm);

					ll.addView(iv, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

				} else {

					tv.setPadding(1, 12, 1, 12);

				}

				ll.addView(tv, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				int colorToApply = getResources().getColor(R.color.gray);

				tv.setText(title);
				tv.setTextColor(colorToApply);
				tv.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_gradient));

				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(mSizes.getDefaultButtonTextSize());
				tv.setMaxWidth((int) mSizes.getDefaultTextButtonMaxWidth(
						DefaultButtonsPerRow, 12));
				tv.setMinimumWidth((int) mSizes.getDefaultTextButtonMaxWidth(
						DefaultButtonsPerRow, 12));
				tv.setHorizontallyScrolling(false);
				tv.setTag(R.id.tag_id,
						Long.valueOf(mCursorPhrase
								.getString(PHRASE_COLUMN_INDEX_ID)));
				tv.setTag(R.id.tag_view_type, TalkNow.TAG_TYPE_PHRASE);

				// Reads the row again by its id tag rather than using the loop cursor, which is
				// closed by later redraws; a blank phrase falls back to the title, and the id lets
				// sayMessage try the recording first.
				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						LinearLayout ll = ((LinearLayout) v);
						mCurrentPhraseButton = ll;

						Long pid = (Long) v.getTag(R.id.tag_id);

						Uri uriPhrases = getIntent().getData();
						Uri phraseUri = ContentUris.withAppendedId(
								uriPhrases, pid);
						Cursor cursor = mResolver.query(phraseUri,
								PROJECTION_PHRASE, null, null, null);
						cursor.moveToFirst();

						String id = cursor.getString(PHRASE_COLUMN_INDEX_ID);
						String phraseTitle = cursor
								.getString(PHRASE_COLUMN_INDEX_TITLE);
						if (phraseTitle.startsWith("_")) {
							phraseTitle = phraseTitle.substring(1);
						}

						String phraseToSpeak = cursor
								.getString(PHRASE_COLUMN_INDEX_PHRASE);
						cursor.close();
						if ("".equals(phraseToSpeak.trim())) {
							phraseToSpeak = phraseTitle;
						}

						sayMessage(phraseToSpeak, id);

					}
				});

				// Returning true opens the picture full screen and stops the context menu;
				// returning false lets the context menu registered below appear.
				ll.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(final View v) {

						LinearLayout ll = ((LinearLayout) v);
						mCurrentPhraseButton = ll;

						Long pid = (Long) v.getTag(R.id.tag_id);

						final Uri uriPhrases = getIntent().getData();
						final Uri phraseUri = ContentUris.withAppendedId(
								uriPhrases, pid);
						Cursor cursor = mResolver.query(phraseUri,
								PROJECTION_PHRASE, null, null, null);
						cursor.moveToFirst();

						String newFileName = "/talknow/pictures/phrase"
								+ cursor.getString(PHRASE_COLUMN_INDEX_ID)
								+ ".jpg";

						// When the storage root is missing, the toast tells apart a missing write
						// permission from storage that is not there.
						if (!Environment.getExternalStorageDirectory().exists()) {

							boolean writeAllowed = Utils
									.checkPermission(
											getApplicationContext(),
											Manifest.permission.WRITE_EXTERNAL_STORAGE);

						    if (!writeAllowed) {

								Toast.makeText(getApplicationContext(), getString(R.string.storagePermissionMissing), Toast.LENGTH_LONG).show();

						    } else {

						    	Toast.makeText(TalkNow.this, R.string.noExternalStorage, Toast.LENGTH_LONG).show();

						    }


						} else {

							String myPicture = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + newFileName;
							File f = new File(myPicture);

							try {

								// If the pictures folder is missing, no picture can exist, so the
								// long press falls through to the context menu.
								if (!f.getParentFile().exists()) {
									return false;
								}

							} catch (Exception e) {
								return false;
							}

							if (f.exists() && f.isFile() && f.length() > 0L) {

								// stop TTS service before showing the picture
								if (null != mTts) {
									mTts.stop();
									mTts.shutdown();
									mTts = null;
								}

								// The picture viewer gets the same row URI with ACTION_VIEW; the
								// speech engine shut down above is created again by onResume on
								// return.
								final Intent pictureIntent = new Intent(v
										.getContext(), ViewPicture.class);

								pictureIntent.setData(ContentUris.withAppendedId(
										PhraseData.PhraseColumns.CONTENT_URI, pid));
								pictureIntent.setAction(Intent.ACTION_VIEW);

								startActivity(pictureIntent);

								return true;
							}
						}

						return false;

					}
				});

				ll.setHapticFeedbackEnabled(true);
				registerForContextMenu(ll);


				// Starts a new row when there is none yet or the current row is full: with 4 per
				// row the fifth button opens the second row.
				if (trDefaults == null || num >= DefaultButtonsPerRow) {
					trDefaults = new TableRow(this);
					trDefaults.setPadding(0, 0, 0, 4);
					mDefaultTableView.addView(trDefaults);
					num = 0;
				}

				num++;
				trDefaults.addView(llOut);
			}

			mCursorPhrase.moveToNext();
		}

		mCategoryTableView = (TableLayout) findViewById(R.id.categoryTable);

		// Reads every row of the table with no selection, to collect category names from the
		// marker rows.
		mCursorCategory = mResolver.query(intent.getData(),
				PROJECTION_CATEGORY, null, null, null);
		mCursorCategory.moveToFirst();

		mCategories = new ArrayList<String>();
		mCategories.add("");
		mCategories.add(mDefaultButtonsCategory);
		mCategoryIds = new HashMap<String, String>();

		String lastCategory = "";
		for (int i = 0; i < mCursorCategory.getCount(); i++) {

			String category = mCursorCategory
					.getString(CATEGORY_COLUMN_INDEX_CATEGORY);
			String title = mCursorCategory
					.getString(CATEGORY_COLUMN_INDEX_TITLE);
			String id = mCursorCategory.getString(CATEGORY_COLUMN_INDEX_ID);

			// a category is stored as an entry with an empty title
			if (!category.equals(lastCategory) && "".equals(title)
					&& !mCategories.contains(category) && !"???".equals(category)) {
				mCategories.add(category);
				mCategoryIds.put(category, id);
				lastCategory = category;
			}

			mCursorCategory.moveToNext();
		}

		// Null only in the first instance of the process; afterwards the static value carries over
		// from the last instance.
		if (null == mCurrentCategory) {
			if (null == mCurrentCategoryButton) {
				mCurrentCategory = "";
			} else {
				mCurrentCategory = (String) mCurrentCategoryButton
						.getTag(R.id.tag_button_text);
			}
		}

		// Small portrait screens show no category buttons; showCategoryPhrases adds a label with a
		// button that opens CategoryListActivity in their place.
		if (mSizes.isSmall && !mSizes.isLandscape) {
			mCategoryTextTable = (TableLayout) findViewById(R.id.categoryLabel);
		} else {
			showCategories();
		}

		showCategoryPhrases(mCurrentCategory);




		// The layout view is cast to Button and stored in a TextView field; the clicks speak a
		// fixed text through speakText, with no recording lookup.
		mBatteryButton = (Button) findViewById(R.id.chargeBatteryButton);
		mBatteryButton.setTypeface(Typeface.DEFAULT);
		mBatteryButton.setTextSize(mSizes.getControlButtonTextSize());
		mBatteryButton.setMaxWidth((int) mSizes.getCategoryTextButtonMaxWidth());
		mBatteryButton.setPadding(Sizes.categoryBtnPaddingSides, Sizes.categoryBtnPaddingTop, Sizes.categoryBtnPaddingSides, Sizes.categoryBtnPaddingTop);
		mBatteryButton.setHorizontallyScrolling(false);
		mBatteryButton.setHapticFeedbackEnabled(true);
		mBatteryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Button myBattery = (Button) v;

				myBattery.setHighlightColor(getResources().getColor(R.color.yellow));

				sayMessage(getString(R.string.charge_battery));

			}
		});
		mBatteryIsLow = false;

		// Taken after setup and before the blink task first runs, so the task can tell the
		// original look from the red phase.
		mBatteryOriginalBackground = mBatteryButton.getBackground();

		mVolumeButton = (Button) findViewById(R.id.volumeButton);
		mVolumeButton.setTextSize(mSizes.getControlButtonTextSize());
		mVolumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button myVolume = (Button) v;

				myVolume.setHighlightColor(getResources().getColor(
						R.color.yellow));

				// The anchor is the top table, a TableLayout, which showOptionsPopup treats as a
				// LinearLayout and uses as the inflate parent.
				showOptionsPopup(findViewById(R.id.defaultPhraseTable));
			}
		});

		mDrawingButton = (Button) findViewById(R.id.drawingButton);
		mDrawingButton.setTextSize(mSizes.getDrawingButtonTextSize());
		mDrawingButton.setTypeface(Typeface.DEFAULT_BOLD);
		mDrawingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button myDrawing = (Button) v;

				myDrawing.setHighlightColor(getResources()
						.getColor(R.color.yellow));

				// CLEAR_TOP brings an existing drawing screen forward instead of stacking a second
				// one.
				Intent canvasIntent = new Intent(v.getContext(),
						CanvasDrawingActivity.class);
				canvasIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				thiz.startActivity(canvasIntent);
			}
		});

		// The first run comes 100 ms later and then reschedules itself; removeCallbacks first
		// drops any copy already queued.
		if (mStartTime == 0L) {
			mStartTime = System.currentTimeMillis();

			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}

	}

	/**
	 * Makes one button per entry of mCategories except mDefaultButtonsCategory, labels "" with the
	 * default category text, and marks the button of mCurrentCategory bold and larger.
	 */
	protected void showCategories() {

		TableRow tr1 = null;
		int num = 0;

		for (String category : mCategories) {

			if (mDefaultButtonsCategory.equals(category)) {
				continue;
			}

			Button button = new Button(this);
			button.setText(category);

			if (category.equals("")) {

				button.setText(R.string.defaultCategory);

			} else if (category.equals(mDefaultButtonsCategory)) {

				button.setText(R.string.defaultButtons);

			}

			button.setTypeface(Typeface.DEFAULT);
			button.setPadding(Sizes.categoryBtnPaddingSides, Sizes.categoryBtnPaddingTop, Sizes.categoryBtnPaddingSides, Sizes.categoryBtnPaddingTop);
			button.setTextSize(mSizes.getCategoryButtonTextSize());

			if (category.equals("")) {
				mGeneralCategoryButton = button;
			}

			// Also records the button, so a later click knows which highlight to clear.
			if (category.equals(mCurrentCategory)) {
				mCurrentCategoryButton = button;
				button.setTextSize(mSizes.getCurrentCategoryButtonTextSize());
				button.setTypeface(Typeface.DEFAULT_BOLD);
			}

			button.setMaxWidth((int) mSizes.getCategoryTextButtonMaxWidth());
			button.setHorizontallyScrolling(false);
			button.setHapticFeedbackEnabled(true);
			// Three tags: the category name for mCurrentCategory, the marker row id when one is
			// known, and the view type for the context menu.
			button.setTag(R.id.tag_button_text, category);

			if (mCategoryIds.containsKey(category)) {
				button.setTag(R.id.tag_id,
						Long.valueOf(mCategoryIds.get(category)));
			}

			button.setTag(R.id.tag_view_type, TalkNow.TAG_TYPE_CATEGORY);
			// Clears the old highlight, or the general button's when none is recorded, marks this
			// button, stores its category and redraws the phrase grid.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// reset previously highlighted category
					if (null != mCurrentCategoryButton) {
						mCurrentCategoryButton.setTextSize(mSizes
								.getCategoryButtonTextSize());
						mCurrentCategoryButton.setTypeface(Typeface.DEFAULT);
					} else {
						// restore state from default
						mGeneralCategoryButton.setTextSize(mSizes
								.getCategoryButtonTextSize());
						mGeneralCategoryButton
								.setTypeface(Typeface.DEFAULT);
					}

					mCurrentCategoryButton = ((Button) v);

					// highlight current
					mCurrentCategoryButton.setTextSize(mSizes
							.getCurrentCategoryButtonTextSize());
					mCurrentCategoryButton
							.setTypeface(Typeface.DEFAULT_BOLD);
					mCurrentCategoryButton
							.setHighlightColor(getResources().getColor(
									R.color.yellow));
					Button btn = ((Button) v);
					mCurrentCategory = (String) btn
							.getTag(R.id.tag_button_text);

					showCategoryPhrases(mCurrentCategory);
				}
			});

			// Only named categories get a context menu; the listener returns false so the long
			// press opens it. The general category has no marker row id to edit or delete.
			if (!category.equals("")) {
				button.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {

						return false;

					}
				});
				registerForContextMenu(button);
			}

			// Since num is reset to 0 and then 1, every category button gets its own table row.
			if (tr1 == null
					|| num >= 1) {
				tr1 = new TableRow(this);
				tr1.setPadding(0, 0, 0, 10);
				tr1.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				mCategoryTableView.addView(tr1);
				num = 0;
			}

			tr1.addView(button);
			num++;

		}

	}

	/**
	 * Shows the options popup over the screen and routes each area to optionsDispatch with the
	 * same ids as the options menu; the flag and the dismiss listener keep a second popup from
	 * opening.
	 */
	private void showOptionsPopup(View anchor) {

		if (popupWindowShowing) {
			return;
		}

		LinearLayout layout = (LinearLayout) anchor;

		if (null == optionsPopupView) {
			LayoutInflater layoutInflater = getLayoutInflater();
			optionsPopupView = layoutInflater.inflate(R.layout.options_menu,
					layout, false);
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();

		// The popup takes 80 % of the display in each direction: a 1080 x 1920 display gives 1080
		// - 216 = 864 by 1920 - 384 = 1536.
		final int width = size.x - (size.x * 2 / 10);
		final int height = size.y - (size.y * 2 / 10);
		popupWindow = new PopupWindow(optionsPopupView, width, height, true);
		popupWindow.setFocusable(true);

		// A non-null background lets touches outside the popup and the back key dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss() {
				popupWindowShowing = false;
			}
		});

		// align popup
		int offsetX = 0;
		// Moves the centered popup down by a twentieth of the height, 96 px on a 1920 px display.
		int offsetY = size.y / 20;

		Button closeButton = (Button) (optionsPopupView
				.findViewById(R.id.closeBtn));
		closeButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});

		LinearLayout addPhraseArea = (LinearLayout) (optionsPopupView
				.findViewById(R.id.addPhraseArea));
		addPhraseArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsDispatch(R.id.menu_addPhrase);
			}
		});

		LinearLayout editPhraseArea = (LinearLayout) (optionsPopupView
				.findViewById(R.id.editPhraseArea));
		editPhraseArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsDispatch(R.id.menu_editPhrase);
			}
		});

		LinearLayout addCategoryArea = (LinearLayout) (optionsPopupView
				.findViewById(R.id.addCategoryArea));
		addCategoryArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsDispatch(R.id.menu_addCategory);
			}
		});

		LinearLayout editCategoryArea = (LinearLayout) (optionsPopupView
				.findViewById(R.id.editCategoryArea));
		editCategoryArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsDispatch(R.id.menu_editCategory);
			}
		});

		LinearLayout volumeArea = (LinearLayout) (optionsPopupView
				.findViewById(R.id.volumeArea));
		volumeArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsDispatch(R.id.menu_volume);
			}
		});

		LinearLayout preferencesArea = (LinearLayout) (optionsPopupView
				.findViewById(R.id.preferencesArea));
		preferencesArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				optionsDispatch(R.id.menu_settings);
			}
		});

		// The popup stays open after an area starts another screen; onPause and onResume dismiss
		// it.
		popupWindow.showAtLocation(anchor, Gravity.CENTER, offsetX, offsetY);
		popupWindowShowing = true;

		popupWindow.update();
	}

	/**
	 * Redraws the phrase grid for one category: on small portrait screens it first rebuilds the
	 * category label row, then queries the category's rows, lays out one framed button per phrase
	 * and pads the last row.
	 */
	protected void showCategoryPhrases(String category) {

		if (mSizes.isSmall && !mSizes.isLandscape) {

			mCategoryTextTable.removeViews(0, mCategoryTextTable.getChildCount());

			TableRow tr1 = new TableRow(this);
			TextView txtCat = new TextView(this);
			txtCat.setTextColor(getResources().getColor(R.color.black));
			txtCat.setText(R.string.category);
			tr1.addView(txtCat);

			Button myButton = new Button(this);
			myButton.setText(category);
			if (category.equals("")) {
				myButton.setText(R.string.defaultCategory);
			}
			if (category.equals(mDefaultButtonsCategory)) {
				myButton.setText(R.string.defaultButtons);
			}
			myButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					final Intent intent = new Intent(v.getContext(), CategoryListActivity.class);

					thiz.startActivity(intent);

				}
			});
			tr1.addView(myButton);
			mCategoryTextTable.addView(tr1);

		}

		// Selects rows whose category equals the argument, oldest first; for "" that is the rows
		// with no category.
		final Uri categoriesUri = PhraseData.PhraseColumns.CONTENT_URI;
		final String myWhere = "category = ?";
		final String[] myWhereParams = new String[] { category };
		final String orderBy_ = "created";
		// The cursor of the previous category is done with.
		if (mCursorPhrase != null) {
			mCursorPhrase.close();
		}
		mCursorPhrase = mResolver.query(categoriesUri, PROJECTION_PHRASE,
				myWhere, myWhereParams, orderBy_);

		mDynamicTableView = (TableLayout) findViewById(R.id.dynamicPhraseTable);

		mDynamicTableView
				.setHorizontalScrollBarEnabled(mSizes.allowHorizontalScrolling);

		// first clean
		mDynamicTableView.removeViews(0, mDynamicTableView.getChildCount());

		mCursorPhrase.moveToFirst();

		TableRow tr1 = null;
		int num = 0;
		int PhrasesPerRow = mSizes.getItemsPerPhraseRow();

		for (int i = 0; i < mCursorPhrase.getCount(); i++) {

			String title = mCursorPhrase.getString(PHRASE_COLUMN_INDEX_TITLE);
			String categoryTemp = mCursorPhrase
					.getString(PHRASE_COLUMN_INDEX_CATEGORY);

			// Skips the empty-title marker row that defines the category.
			if (!title.equals("")
					&& (category.equals(categoryTemp) || "".equals(category)
							&& !mCategories.contains(categoryTemp))) {

				// A leading "_" forces the phrase onto a fresh row and is removed from the label;
				// num is reset so the row-break check below does not open another row.
				if (title.startsWith("_")) {
					tr1 = new TableRow(this);
					tr1.setPadding(0, 0, 0, 4);
					mDynamicTableView.addView(tr1);
					num = 0;
					title = title.substring(1);
				}

				LinearLayout llOut = new LinearLayout(this);
				llOut.setBackgroundColor(getResources().getColor(R.color.blue));

				llOut.setPadding(0, 0, 12, 12);

				LinearLayout ll = new LinearLayout(this);

				llOut.addView(ll, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.VERTICAL);

				ll.setTag(R.id.tag_id,
						Long.valueOf(mCursorPhrase
								.getString(PHRASE_COLUMN_INDEX_ID)));
				ll.setTag(R.id.tag_view_type, TalkNow.TAG_TYPE_PHRASE);

				ll.setPadding(1, 1, 1, 1);

				String newFileName = "/talknow/pictures/phrase"
						+ mCursorPhrase.getString(PHRASE_COLUMN_INDEX_ID)
						+ ".jpg";
				String myPicture = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + newFileName;
				File f = new File(myPicture);
				if (f.exists() && f.isFile() && f.length() > 0) {

					ImageView iv = new ImageView(this);

					BitmapFactory.Options bfOptions = new BitmapFactory.Options();
					Bitmap bm = BitmapFactory.decodeFile(myPicture, bfOptions);

					iv.setPadding(1, 1, 1, 1);
					iv.setMaxWidth((int) mSizes.getPhraseTextButtonMaxWidth(
							PhrasesPerRow, 2));
					iv.setMinimumWidth((int) mSizes
							.getPhraseTextButtonMaxWidth(PhrasesPerRow, 2));
					iv.setBackgroundColor(getResources().getColor(
							R.color.imageBackground));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setAdjustViewBounds(true);
					iv.setImageBitmap(bm);

					ll.addView(iv, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

				}

				TextView tv = new TextView(this);
				ll.addView(tv, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				int colorToApply = getResources().getColor(R.color.gray);

				tv.setText(title);
				tv.setTextColor(colorToApply);

				// Labels without a picture get 18 px of vertical padding and labels below a
				// picture 2 px, so cells are similar in height.
				if (!(f.exists() && f.isFile() && f.length() > 0)) {
					tv.setPadding(1, 18, 1, 18);
				} else {
					tv.setPadding(1, 2, 1, 2);
				}

				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_gradient));
				tv.setTextSize(mSizes.getPhraseButtonTextSize());
				tv.setMaxWidth((int) mSizes.getPhraseTextButtonMaxWidth(
						PhrasesPerRow, 16));
				tv.setHorizontallyScrolling(false);
				tv.setTag(R.id.tag_id,
						Long.valueOf(mCursorPhrase
								.getString(PHRASE_COLUMN_INDEX_ID)));
				tv.setTag(R.id.tag_view_type, TalkNow.TAG_TYPE_PHRASE);

				// Same steps as the top button click: reload the row by id, strip "_", fall back
				// to the title for a blank phrase, then play or speak.
				ll.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						LinearLayout ll = ((LinearLayout) v);
						mCurrentPhraseButton = ll;

						Long pid = (Long) v.getTag(R.id.tag_id);

						Uri uriPhrases = getIntent().getData();
						Uri phraseUri = ContentUris.withAppendedId(
								uriPhrases, pid);
						Cursor cursor = mResolver.query(phraseUri,
								PROJECTION_PHRASE, null, null, null);
						cursor.moveToFirst();

						String id = cursor.getString(PHRASE_COLUMN_INDEX_ID);
						String phraseTitle = cursor
								.getString(PHRASE_COLUMN_INDEX_TITLE);
						if (phraseTitle.startsWith("_")) {
							phraseTitle = phraseTitle.substring(1);
						}

						String phraseToSpeak = cursor
								.getString(PHRASE_COLUMN_INDEX_PHRASE);
						cursor.close();
						if ("".equals(phraseToSpeak.trim())) {
							phraseToSpeak = phraseTitle;
						}

						sayMessage(phraseToSpeak, id);

					}
				});

				tv.setHapticFeedbackEnabled(true);
				registerForContextMenu(ll);

				// Same as the top buttons' long press; here the toast says storage is missing only
				// when both read and write permissions are granted.
				ll.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {

						LinearLayout ll = ((LinearLayout) v);
						mCurrentPhraseButton = ll;

						Long pid = (Long) v.getTag(R.id.tag_id);

						final Uri uriPhrases = getIntent().getData();
						final Uri phraseUri = ContentUris.withAppendedId(
								uriPhrases, pid);
						Cursor cursor = mResolver.query(phraseUri,
								PROJECTION_PHRASE, null, null, null);
						cursor.moveToFirst();

						String newFileName = "/talknow/pictures/phrase"
								+ cursor.getString(PHRASE_COLUMN_INDEX_ID)
								+ ".jpg";

						if (!Environment.getExternalStorageDirectory().exists()) {

							boolean readAllowed = Utils
									.checkPermission(
											getApplicationContext(),
											Manifest.permission.READ_EXTERNAL_STORAGE);
							boolean writeAllowed = Utils
									.checkPermission(
											getApplicationContext(),
											Manifest.permission.WRITE_EXTERNAL_STORAGE);

						    if (readAllowed && writeAllowed) {

						    	Toast.makeText(TalkNow.this, R.string.noExternalStorage, Toast.LENGTH_LONG).show();

						    } else {

								Toast.makeText(getApplicationContext(), getString(R.string.storagePermissionMissing), Toast.LENGTH_LONG).show();

						    }

						} else {

							String myPicture = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + newFileName;
							File f = new File(myPicture);

							try {

								if (!f.getParentFile().exists()) {
									return false;
								}

							} catch (Exception e) {
								return false;
							}

							if (f.exists() && f.isFile() && f.length() > 0L) {

								if (null != mTts) {
									mTts.stop();
									mTts.shutdown();
									mTts = null;
								}

								final Intent pictureIntent = new Intent(v
										.getContext(), ViewPicture.class);
								pictureIntent.setData(ContentUris.withAppendedId(
										PhraseData.PhraseColumns.CONTENT_URI, pid));
								pictureIntent.setAction(Intent.ACTION_VIEW);
								startActivity(pictureIntent);

								return true;

							}

						}

						return false;
					}
				});

				// Breaks rows every PhrasesPerRow buttons: with 3 per row and 7 phrases the rows
				// hold 3, 3 and 1.
				if (tr1 == null || num >= PhrasesPerRow) {
					tr1 = new TableRow(this);
					tr1.setPadding(0, 0, 0, 4);

					tr1.setLayoutParams(new TableLayout.LayoutParams(
							TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

					mDynamicTableView.addView(tr1);
					num = 0;
				}

				num++;
				tr1.addView(llOut);

			}

			// Ends the loop early once the cursor has no next row.
			if (!mCursorPhrase.moveToNext()) {
				break;
			}

		}

		// Adds one blue cell with blue text and no tags or listeners, so it shows as empty and
		// ignores taps; with 3 per row and 1 phrase left, the row ends with 2 cells.
		if (num > 0 && num < PhrasesPerRow) {

			// last row: fill up with "xxx" and blue

			LinearLayout llOut = new LinearLayout(this);
			llOut.setBackgroundColor(getResources().getColor(R.color.blue));

			llOut.setPadding(0, 0, 12, 12);

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			ll.setPadding(1, 1, 1, 1);

			llOut.addView(ll, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView tv = new TextView(this);
			ll.addView(tv, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			tv.setText("xxx");
			tv.setTextColor(getResources().getColor(R.color.blue));

			tv.setPadding(1, 18, 1, 18);

			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(mSizes.getPhraseButtonTextSize());
			tv.setMaxWidth((int) mSizes.getPhraseTextButtonMaxWidth(
					PhrasesPerRow, 16));
			tv.setHorizontallyScrolling(false);

			tv.setBackgroundColor(getResources().getColor(R.color.blue));
			tr1.addView(llOut);

		}

		// New content starts scrolled to the top.
		ScrollView scrollContainer = ((ScrollView) findViewById(R.id.scrollContainer));
		scrollContainer.scrollTo(0, 0);

	}

	/**
	 * Answers the speech data check sent with MY_DATA_CHECK_CODE: on a pass it creates the engine
	 * and queues two greetings, the first flushing the queue; otherwise it opens the system screen
	 * that installs voice data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == MY_DATA_CHECK_CODE) {

			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				mTts = new TextToSpeech(this, this);

				mTts.speak("Did you sleep well?", TextToSpeech.QUEUE_FLUSH,
						null);
				mTts.speak("I hope so, because it's time to wake up.",
						TextToSpeech.QUEUE_ADD, null);

			} else {

				// missing data, install it
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);

			}
		}

	}

	// implements TextToSpeech.OnInitListener
	public void onInit(int status) {
		// On success the language is set to US English, and an exception shows a warning dialog; a
		// failure status leaves mTts as it is.
		if (status == TextToSpeech.SUCCESS) {

			try {

				Locale currentLocale = Locale.US;
				mTts.setLanguage(currentLocale);

			} catch (Exception e) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.ttsNotSetUpWarning))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}

		}
	}

	/**
	 * With no row id there is no recording to look for, so the text goes straight to speech.
	 */
	private void sayMessage(String phrase) {
		sayMessage(phrase, null);
	}

	/**
	 * Plays phrase<lastId>.3gp from the recordings folder when it can be opened and prepared,
	 * otherwise speaks the text; when Utils.isRunningUnderChrome() is true, sayMessageOnChrome is
	 * called first and the normal path below still runs.
	 */
	public void sayMessage(String phrase, String lastId) {

		if (Utils.isRunningUnderChrome()) {
			sayMessageOnChrome(phrase, lastId);
		}

		if (lastId == null) {
			speakText(phrase);
		} else {

			// play the phrase's recording from external storage if there is
			// one, otherwise speak the text

			if (mMediaPlayer != null) {
				// Frees the previous player first; errors are swallowed because the completion
				// listener may already have released it.
				try {
					mMediaPlayer.release();
				} catch (Exception e) {
				}
				mMediaPlayer = null;
			}

			String newFileName = "/talknow/recordings/phrase" + lastId + ".3gp";

			try {

				File file = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ newFileName);
				// A missing recording makes this throw, and the catch below speaks the text
				// instead; any setDataSource or prepare failure ends the same way.
				FileInputStream fis = new FileInputStream(file);

				mMediaPlayer = new MediaPlayer();

				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaplayer) {
								mediaplayer.start();
							}
						});

				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer player) {
								player.release();
							}
						});

				// The player keeps its own reference to the descriptor, so the stream can be
				// closed right after setDataSource.
				mMediaPlayer.setDataSource(fis.getFD());
				fis.close();

				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// prepare() blocks until ready and then calls onPrepared, which starts playback;
				// onCompletion releases the player while the field still refers to it until the
				// next call or onPause.
				mMediaPlayer.prepare();

				// the rest is done by onPrepared and onCompletion listeners

			} catch (Exception e) {
				speakText(phrase);
			}

		}

	}

	public void sayMessageOnChrome(String phrase, String lastId) {
	}

	/**
	 * Relies on mTts being set, which onResume ensures. Each "..." splits the phrase: the text
	 * before it is queued, then 500 ms of silence, and the rest continues with a leading space.
	 */
	public void speakText(String phrase) {

		// speak a non existing string to clear the
		// gadget's speak queue
		mTts.speak(" ", TextToSpeech.QUEUE_FLUSH, null);

		// define pause character in phrase, e.g.:
		// "I am hungry...but I don't feel like eating."

		Pattern pausePattern = Pattern.compile("\\.\\.\\.");

		Matcher m = pausePattern.matcher(phrase);

		while (m.find()) {

			int start = m.start();
			int end = m.end();

			String phraseUntilPause = phrase.substring(0, start);

			mTts.speak(phraseUntilPause, TextToSpeech.QUEUE_ADD, null);
			mTts.playSilence(500, TextToSpeech.QUEUE_ADD, null);

			phrase = phrase.substring(end);
			if (!phrase.equals("")
					&& !phrase.startsWith(" ")) {

				phrase = " " + phrase;

			}

			m = pausePattern.matcher(phrase);

		}

		if (!phrase.equals("")) {

			mTts.speak(phrase, TextToSpeech.QUEUE_ADD, null);

		}

	}

	/**
	 * Dismisses any popup, applies the saved volume, makes sure a speech engine exists, registers
	 * the battery receiver and takes the wake lock if the preference is on; onPause undoes each of
	 * these.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);

		if (null != popupWindow) {
			popupWindow.dismiss();
		}

		popupWindowShowing = false;

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Only the first resume after a restore takes the current volume, so a later restore
		// returns to the level from before the app's own change.
		if (mInitialVolume == null) {
			mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		long volumeLevel = settings.getLong(PREFS_VOLUME, volumeLevelDefault);
		// Integer percent of the stream maximum: maximum 15 at level 80 gives 15 * 80 / 100 = 12;
		// setStreamVolume is skipped when the volume already matches.
		int newVolume = (int) (mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				* volumeLevel / 100);

		if (mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) != newVolume) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					newVolume, 0);
		}

		// onStop shuts the engine down and clears the field, so a return to the screen creates a
		// new one.
		if (mTts == null) {
			mTts = new TextToSpeech(this, this);
		}

		// battery status notification
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// The receiver object comes from BatteryHandler and is registered for charge level, low,
		// okay and power plug events.
		mIntentReceiver = BatteryHandler.getBroadcastReceiver();
		registerReceiver(mIntentReceiver, filter);

		String saved = settings.getString(PREFS_USE_WAKE_LOCK, "false");
		if (saved.equals("true")) {

			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Keeps the screen on, dimmed, while the activity is in front; ON_AFTER_RELEASE lets
			// it stay lit briefly after release.
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLock.acquire();

		}


	}

	/**
	 * Takes down what onResume set up: stops the recording, restores the previous volume,
	 * dismisses the popup, unregisters the battery receiver and releases the wake lock.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
			}
			mMediaPlayer = null;
		}

		if (mInitialVolume != null) {
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						mInitialVolume, 0);
			}
			mInitialVolume = null;
		}

		if (null != popupWindow) {
			popupWindow.dismiss();
		}
		popupWindowShowing = false;

		// tear down battery status notification
		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}

		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}


		if (null != mMediaPlayer) {
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
			}
			mMediaPlayer = null;
		}

	}

	/**
	 * Shuts the speech engine down while the screen is hidden; receiver and wake lock are normally
	 * cleared by onPause already, and the null checks make this second pass do nothing.
	 */
	@Override
	protected void onStop() {

		if (null != mTts) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}

		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}

		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Stops the battery blink chain so the shared static button is not updated by a destroyed
		// instance.
		mHandler.removeCallbacks(mUpdateTimeTask);

		if (null != mTts) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}

		// restore previous volume
		if (mInitialVolume != null) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					mInitialVolume, 0);
			mInitialVolume = null;
		}

		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}

		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}

		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items from list_options_menu are handled by optionsDispatch, the same path the
		// options popup uses.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_options_menu, menu);

		// Generate any additional actions that can be performed on the
		// overall list. This allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
				this, TalkNow.class), null, intent, 0, null);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids that optionsDispatch does not know go to the default handling.
		if (!optionsDispatch(item.getItemId())) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * Starts the screen for a menu or popup choice and returns true when itemId was handled, false
	 * for any other id. Add choices open the editors with ACTION_INSERT on the table URI; edit
	 * choices need a current category or phrase.
	 */
	public boolean optionsDispatch(int itemId) {

		Intent intent;

		switch (itemId) {

		case R.id.menu_addCategory:

			intent = new Intent(getBaseContext(),
					com.zaltara.talknow.CategoryEditor.class);
			intent.setAction(Intent.ACTION_INSERT);
			intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
			startActivity(intent);

			return true;

		case R.id.menu_addPhrase:

			intent = new Intent(getBaseContext(),
					com.zaltara.talknow.PhraseEditor.class);
			intent.setAction(Intent.ACTION_INSERT);
			intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
			startActivity(intent);

			return true;

		case R.id.menu_settings:

			intent = new Intent(getBaseContext(),
					com.zaltara.talknow.PreferenceSettings.class);
			startActivity(intent);

			return true;

		case R.id.menu_volume:

			intent = new Intent(getBaseContext(),
					com.zaltara.talknow.VolumeControlActivity.class);
			startActivity(intent);

			return true;

		case R.id.menu_editCategory:

			// A category button with a row id tag is edited directly; the general category has no
			// such tag and goes to the query below.
			if (mCurrentCategoryButton != null
					&& null != mCurrentCategoryButton.getTag(R.id.tag_id)) {

				// query details of existing category
				Long id_ = (Long) mCurrentCategoryButton
						.getTag(R.id.tag_id);
				Uri cUri = ContentUris.withAppendedId(
						PhraseData.PhraseColumns.CONTENT_URI, id_);
				intent = new Intent(getBaseContext(),
						com.zaltara.talknow.CategoryEditor.class);
				intent.setData(cUri);
				intent.setAction(Intent.ACTION_EDIT);
				startActivity(intent);

			} else {

				final Uri phrasesUri = PhraseData.PhraseColumns.CONTENT_URI;
				final String myWhere = "category = ?";
				final String[] myWhereParams = new String[] { mCurrentCategory };
				final String orderBy_ = "created";

				// if there are entries within the current category
				mCursorPhrase = mResolver.query(phrasesUri, PROJECTION_CATEGORY,
						myWhere, myWhereParams, orderBy_ );
				mCursorPhrase.moveToFirst();

				if (mCursorPhrase.getCount() > 0) {

					final Uri cUri = ContentUris.withAppendedId(
							PhraseData.PhraseColumns.CONTENT_URI,
							Long.valueOf(mCursorPhrase
									.getString(CATEGORY_COLUMN_INDEX_ID)
									));

					intent = new Intent(getBaseContext(),
							com.zaltara.talknow.CategoryEditor.class);
					intent.setData(cUri);
					intent.setAction(Intent.ACTION_EDIT);

				} else {

					// category without any entry: not editable
					intent = new Intent(getBaseContext(),
							com.zaltara.talknow.TalkNow.class);
					intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				}

				startActivity(intent);

			}

			return true;

		case R.id.menu_editPhrase:

			// Edits the phrase last tapped or long-pressed; with none, a dialog asks for one and
			// its OK button returns to the general category by relaunching TalkNow.
			if (mCurrentPhraseButton != null) {

				// query details of existing phrase
				Long id_ = (Long) mCurrentPhraseButton.getTag(R.id.tag_id);
				Uri cUri = ContentUris.withAppendedId(
						PhraseData.PhraseColumns.CONTENT_URI, id_);
				intent = new Intent(getBaseContext(),
						com.zaltara.talknow.PhraseEditor.class);
				intent.setData(cUri);
				intent.setAction(Intent.ACTION_EDIT);

				startActivity(intent);

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.editSelectPhraseWarning))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// return to default category list
										mCurrentCategory = "";

										Intent intent = new Intent(
												getBaseContext(),
												com.zaltara.talknow.TalkNow.class);
										intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
										intent.setAction(Intent.ACTION_VIEW);

										intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										startActivity(intent);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}
			return true;

		default:

			return false;

		}

	}

	/**
	 * Keeps the long-pressed view, since onContextItemSelected needs its tags to find the row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_context_menu, menu);
		mContextView = v;
	}

	/**
	 * Builds the row URI from the id tag of the long-pressed view and the table URI that onCreate
	 * put on the intent; the view type tag chooses PhraseEditor or CategoryEditor.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Long id = (Long) mContextView.getTag(R.id.tag_id);

		final Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

		Class<?> editClass = com.zaltara.talknow.PhraseEditor.class;
		String viewType = (String) mContextView.getTag(R.id.tag_view_type);
		if (TalkNow.TAG_TYPE_CATEGORY.equals(viewType)) {
			editClass = com.zaltara.talknow.CategoryEditor.class;
		}

		switch (item.getItemId()) {

		case R.id.context_edit:
			// Launch activity to view/edit the currently selected item
			final Intent intentEdit = new Intent(getBaseContext(), editClass);
			intentEdit.setData(uri);

			intentEdit.setAction(Intent.ACTION_EDIT);
			startActivity(intentEdit);

			return true;

		// Deletion goes through a relaunch with ACTION_DELETE, which onCreate handles by removing
		// the picture, the recording and the row before redrawing.
		case R.id.context_delete:

			final Intent intent2 = new Intent(getBaseContext(),
					com.zaltara.talknow.TalkNow.class);
			intent2.setData(uri);
			intent2.setAction(Intent.ACTION_DELETE);

			intent2.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent2);

			return true;

		// Relaunches the list with ACTION_VIEW, which onCreate treats as a normal start.
		case R.id.context_cancel:

			final Intent intent = new Intent(getBaseContext(),
					com.zaltara.talknow.TalkNow.class);
			intent.setData(uri);
			intent.setAction(Intent.ACTION_VIEW);

			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * View whose context menu is open, set by onCreateContextMenu.
	 */
	private View mContextView;

	/**
	 * Reschedules itself every 10 seconds. onCreate starts it 100 ms after the first start, and
	 * mStartTime keeps a second chain from starting in the same instance; onDestroy ends the
	 * chain, so a restarted instance does not blink the shared button twice. While mBatteryIsLow
	 * holds, each tick swaps between red and the original background.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			// let the battery button blink while the battery is low
			if (mBatteryIsLow) {
				// The phase is found by comparing the current background with the stored original:
				// the original gives way to red, anything else gets the original back.
				if (mBatteryOriginalBackground.equals(mBatteryButton
						.getBackground())) {

					mBatteryButton.setBackgroundDrawable(null);
					mBatteryButton.setBackgroundColor(getResources().getColor(
							R.color.red));

				} else {

					mBatteryButton.setBackgroundColor(getResources().getColor(
							R.color.white));
					mBatteryButton
							.setBackgroundDrawable(mBatteryOriginalBackground);

				}
			} else {

				mBatteryButton.setBackgroundColor(getResources().getColor(
						R.color.white));
				mBatteryButton
						.setBackgroundDrawable(mBatteryOriginalBackground);

			}

			// The label is rewritten on every tick, so a new mBatteryLevel shows within 10
			// seconds.
			if (mBatteryLevel != null) {

				mBatteryButton.setText(getString(R.string.menu_battery) + "\n(" + mBatteryLevel + "%)");

			}

			mHandler.postDelayed(mUpdateTimeTask, 10 * 1000); // every 10
																// seconds

		}
	};

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final byte[] SALT = new byte[] { (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0 };
	private static final Random RANDOM = new Random();

	/**
	 * Values stored under PREFS_BUTTON_SIZE and passed to Sizes; small is the default.
	 */
	protected static String BUTTON_SIZE_MEDIUM = "medium";
	protected static String BUTTON_SIZE_SMALL = "small";
	protected static String BUTTON_SIZE_EXTRA_LARGE = "extraLarge";
	protected static String BUTTON_SIZE_LARGE = "large";

	protected static String buttonSizeDefault = TalkNow.BUTTON_SIZE_SMALL;

	/**
	 * Current options popup; onResume and onPause dismiss it when present.
	 */
	private PopupWindow popupWindow;

	/**
	 * True from showAtLocation until the dismiss listener runs, so the volume button cannot open a
	 * second popup.
	 */
	private boolean popupWindowShowing;

	/**
	 * Shown by onCreate while seeding runs and dismissed by the seeding thread's handler.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Runs initializePhrases off the UI thread and then reports back through a handler made in the
	 * constructor; since the constructor runs in onCreate on the main thread, the handler
	 * dismisses the dialog and relaunches TalkNow with CLEAR_TOP on the UI thread, so the screen
	 * is rebuilt from the seeded rows.
	 */
	private class InitializePhrasesThread extends Thread {

		private Handler handler;

		public InitializePhrasesThread() {
			super();

			this.handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					try {
						// The dialog may no longer be attached to a window by now, so a failed
						// dismiss is ignored.
						progressDialog.dismiss();
					} catch (Exception e) {
					}

					final Intent intent2 = new Intent(getBaseContext(),
							com.zaltara.talknow.TalkNow.class);
					intent2
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					thiz
							.startActivity(intent2);

				}
			};

		}

		@Override
		public void run() {
			initializePhrases();
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Seeds the provider from the categories_and_phrases resource, whose entries are
	 * "category|title|phrase". Both flags are written before any row, so an interrupted run is not
	 * repeated. The first pass adds one marker row per distinct non-empty category, and the second
	 * pass updates or inserts each entry with a title.
	 */
	private void initializePhrases() {

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		boolean phrasesInitialized = preferences.getBoolean(PREFS_INIT_PHRASES,
				false);
		boolean defaultPhrasesInitialized = preferences.getBoolean(
				PREFS_INIT_DEFAULT_PHRASES, false);

		if (!phrasesInitialized || !defaultPhrasesInitialized) {

			// never flag again
			preferences.edit().putBoolean(PREFS_INIT_PHRASES, true).commit();
			preferences.edit().putBoolean(PREFS_INIT_DEFAULT_PHRASES, true)
					.commit();

			int textId;

			if (!phrasesInitialized) {

				textId = R.array.categories_and_phrases;

				String[] categories = getResources().getStringArray(textId);

				List<String> categoriesList_ = new ArrayList<String>();

				for (int i = 0; i < categories.length; i++) {

					// split drops trailing empty fields, so "Food" gives 1 field, only a category,
					// while "Food|Hungry|" gives 2 and an empty phrase.
					String[] items = categories[i].split("\\|");
					if (items.length >= 1) {

						String category = items[0];
						if (!category.equals("")) {
							if (!categoriesList_.contains(category)) {
								categoriesList_.add(category);
							}
						}

					}

				}

				for (String category : categoriesList_) {

					ContentValues contentValues = new ContentValues();
					contentValues.put("title", "");
					contentValues.put("category", category);
					contentValues.put("phrase", "");

					final Uri uri = PhraseData.PhraseColumns.CONTENT_URI;
					final String myWhere = "category = ? AND title = ''";
					final String[] myWhereParams = new String[] { category };

					final Cursor cursor = mResolver.query(uri, PROJECTION,
							myWhere, myWhereParams, null);

					// A marker row is added only when none exists with this category and an empty
					// title, so running it twice adds no duplicates.
					if (cursor.getCount() == 0) {
						getContentResolver().insert(uri, contentValues);
					}
					cursor.close();

				}

				for (int i = 0; i < categories.length; i++) {

					String[] items = categories[i].split("\\|");
					if (items.length >= 2) {

						String category = items[0];
						String title = items[1];
						String phrase = "";
						if (items.length >= 3) {
							phrase = items[2];
						}

						ContentValues contentValues = new ContentValues();
						contentValues.put("title", title);
						contentValues.put("category", category);
						contentValues.put("phrase", phrase);

						final Uri uri = PhraseData.PhraseColumns.CONTENT_URI;
						final String myWhere = "category = ? AND title = ?";
						final String[] myWhereParams = new String[] { category,
								title };

						Cursor cursor = mResolver.query(uri, PROJECTION, myWhere,
								myWhereParams, null);

						// An existing row with the same category and title is updated by its _id,
						// so a second run rewrites phrases instead of duplicating them.
						if (cursor.getCount() > 0) {

							cursor.moveToFirst();
							final String id = cursor
									.getString(COLUMN_INDEX_ID);

							getContentResolver().update(uri,
									contentValues, "_id = " + id, null);

						} else {

							getContentResolver().insert(uri, contentValues);

						}
						cursor.close();


					}
				}

			} else if (!defaultPhrasesInitialized) {

				// default buttons only

				textId = R.array.categories_and_phrases;

				// Runs only when the full list was seeded before but the top buttons were not: it
				// adds the marker row for mDefaultButtonsCategory and upserts just the entries of
				// that category.
				String[] categories = getResources().getStringArray(textId);

				String category = TalkNow.mDefaultButtonsCategory;

				ContentValues contentValues = new ContentValues();
				contentValues.put("title", "");
				contentValues.put("category", category);
				contentValues.put("phrase", "");

				final Uri uri = PhraseData.PhraseColumns.CONTENT_URI;
				final String myWhere = "category = ? AND title = ''";
				final String[] myWhereParams = new String[] { category };

				Cursor cursor = mResolver.query(uri, PROJECTION, myWhere,
						myWhereParams, null);

				if (cursor.getCount() == 0) {
					getContentResolver().insert(uri, contentValues);
				}
				cursor.close();

				for (int i = 0; i < categories.length; i++) {

					String[] items = categories[i].split("\\|");
					if (items.length >= 2) {

						category = items[0];

						if (!mDefaultButtonsCategory.equals(category)) {
							// skip
						} else {

							String title = items[1];
							String phrase = "";
							if (items.length >= 3) {
								phrase = items[2];
							}

							contentValues = new ContentValues();
							contentValues.put("title", title);
							contentValues.put("category", category);
							contentValues.put("phrase", phrase);

							// update if already existing, insert otherwise
							final Uri uri2 = PhraseData.PhraseColumns.CONTENT_URI;
							final String myWhere2 = "category = ? AND title = ?";
							final String[] myWhereParams2 = new String[] { category,
									title };

							cursor = mResolver.query(uri2, PROJECTION, myWhere2,
									myWhereParams2, null);

							if (cursor.getCount() > 0) {

								cursor.moveToFirst();
								final String id = cursor
										.getString(COLUMN_INDEX_ID);

								getContentResolver().update(uri2,
										contentValues, "_id = " + id, null);

							} else {

								getContentResolver()
										.insert(uri2, contentValues);

							}
							cursor.close();

						}

					}

				}

			}

		}

	}

	/**
	 * Picks the crash file for this run and installs the handler: the first of stack0.txt to
	 * stack4.txt that is missing or empty is used, and when all five hold text the one with the
	 * oldest modification time is reused.
	 */
	private void setUpStackTracing() {

		mStackTraceFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/talknow/stacktraces/stack0.txt";
		File f = new File(mStackTraceFile);

		// Create folder if not existing
		try {
			File dirs = f.getParentFile();
			if (!dirs.exists()) {
				boolean result = dirs.mkdirs();
				if (!result) {
					throw new IOException("Path to stack trace file could not be created.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int i = 0;
		long lastModified = -1;
		int oldestfile = 0;
		// Stops at the first free slot: with stack0 and stack1 filled and stack2 missing, i ends
		// at 2 and stack2.txt is chosen.
		while (i < mMaxStackTraceFiles) {

			mStackTraceFile = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/talknow/stacktraces/stack"
					+ String.valueOf(i) + ".txt";
			File current = new File(mStackTraceFile);

			if (current.exists() && current.isFile() && current.length() > 0) {

				if (lastModified == -1 || current.lastModified() < lastModified) {

					lastModified = current.lastModified();
					oldestfile = i;

				}

				i++;

			} else {

				break;

			}

		}

		// use the first empty file, or the oldest one if all are in use
		if (i >= mMaxStackTraceFiles) {
			i = oldestfile;
		}
		mStackTraceFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/talknow/stacktraces/stack"
				+ String.valueOf(i) + ".txt";

		// Initialize the exception handler
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
				mStackTraceFile, ""));

		try {
			// f still points at stack0.txt, so this creates that file when it does not exist yet.
			f.createNewFile();
		} catch (Exception e) {

		}

		// Each existing crash file is handed to the media scanner so it is indexed.
		for (i = 0; i < mMaxStackTraceFiles; i++) {

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/talknow/stacktraces/stack"
					+ String.valueOf(i) + ".txt";
			f = new File(path);

			if (f.exists() && f.isFile()) {

				// let all media scanners be notified
				new SingleMediaScanner(this, f);

			}

		}

	}

	/**
	 * Scans one file: the constructor connects, onMediaScannerConnected starts the scan, and
	 * onScanCompleted disconnects again.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}

	}

	/**
	 * Writes each uncaught exception's stack trace to localPath and then passes the exception on
	 * to the handler that was the default when this one was constructed, so normal crash handling
	 * still happens.
	 */
	public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

		private Thread.UncaughtExceptionHandler defaultUEH;
		private String localPath;
		private String url;

		/*
		 * if localPath is null, no stack trace file is written
		 */
		public CustomExceptionHandler(String localPath, String url) {
			this.localPath = localPath;
			this.url = url;
			this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}

		public void uncaughtException(Thread t, Throwable e) {
			// Formats the full stack trace into a string before any file work.
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();

			if (localPath != null) {

				writeToFile(stacktrace, localPath);

			}

			defaultUEH.uncaughtException(t, e);

		}

		/**
		 * FileWriter without append overwrites the file, so each crash file holds only the latest
		 * trace; write errors are printed and dropped.
		 */
		private void writeToFile(String current, String localPath) {
			try {

				File f = new File(localPath);

				BufferedWriter bos = new BufferedWriter(new FileWriter(
						localPath));
				bos.write(current);
				bos.flush();
				bos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
