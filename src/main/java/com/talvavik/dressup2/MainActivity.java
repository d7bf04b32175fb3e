/*
 * Runs the dress-up game's three panels (main menu, saved-picture grid and game view) and switches
 * between them only by changing their visibility. onCreate hides all three and starts a background
 * thread that loads every SVG shape of scene sc01 into the GameView. Only when loading ends does
 * that thread post the menu back to visible, so no button can be pressed before the shapes exist.
 * The saved grid lists PNG files through ImageAdapter, which fills SavePictID, and onItemClick
 * reads that same list by grid position to open, send or delete a picture.
 */
package com.talvavik.dressup2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Assigned in onCreate and read by onResume for the play_music flag; onResume always runs
	 * after onCreate, so it is set by then.
	 */
	private static SharedPreferences mPreferences;
	public RelativeLayout menuRL, selectRL, gmRL;
	public static RelativeLayout adRL;
	boolean mFading;

	Button btn_play, btn_saved, btn_options, btn_rate;

	/**
	 * Id handed to IconContextMenu when the saved-picture menu is built.
	 */
	final int CONTEXT_MENU_ID = 1;
	public static Bitmap bm_imgfile;
	/**
	 * Thumbnail cell size; 120 by 90 are only defaults, and getView overwrites both with the same
	 * sizes converted from dp to pixels.
	 */
	public static int sampleW = 120, sampleH = 90;

	public Context mainContext;
	public static boolean loadingBitmapFG = false;
	public static int maxMemSize;

	public RelativeLayout savepictLayout;
	GridView mSavePictGrid;

	public GameView mView;
	public static ProgressBar pbLoading;

	public int taskCount;
	/**
	 * Set by the first back press on the menu and cleared by a helper thread 2000 ms later, so
	 * only a second press inside that window finishes the activity.
	 */
	boolean back_twice = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mainContext = this;

		// util.c is assigned before any util call from this activity, such as convertDpToPixel in
		// ADV and getView.
		util.c = this;
		setContentView(R.layout.main);

		// Must follow the mainContext assignment, because RateDialog reads preferences through
		// mainContext.
		RateDialog();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		InputStream is = this.getResources().openRawResource(
				R.drawable.open_image);
		bm_imgfile = BitmapFactory.decodeStream(is);
		// The bitmap is already decoded, so a failure while closing the stream is ignored.
		try {
			is.close();
		} catch (IOException e) {
		}

		adRL = (RelativeLayout) findViewById(R.id.adRL);
		// Raised so the banner added by ADV draws above the panels.
		adRL.bringToFront();

		menuRL = (RelativeLayout) findViewById(R.id.menuRL);
		// All three panels start hidden; the loader thread makes menuRL visible once every shape
		// is open.
		menuRL.setVisibility(View.INVISIBLE);
		selectRL = (RelativeLayout) findViewById(R.id.selectRL);
		selectRL.setVisibility(View.INVISIBLE);
		gmRL = (RelativeLayout) findViewById(R.id.gmRL);
		gmRL.setVisibility(View.INVISIBLE);

		mSavePictGrid = (GridView) findViewById(R.id.savepictView);
		mSavePictGrid.setOnItemClickListener(this);

		btn_play = (Button) findViewById(R.id.btn_start);
		btn_saved = (Button) findViewById(R.id.btn_saved);
		btn_options = (Button) findViewById(R.id.btn_options);
		btn_rate = (Button) findViewById(R.id.btn_rate);

		btn_play.setOnClickListener(this);
		btn_saved.setOnClickListener(this);
		btn_options.setOnClickListener(this);
		btn_rate.setOnClickListener(this);
		
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		pbLoading.bringToFront();
		
		mView = new GameView(this);
		gmRL.addView(mView);
		// Scene is selected before the loader thread starts, because the thread builds every path
		// from mView.sc_name.
		mView.SelectScene("sc01");
		mView.SetLoadingBar(pbLoading);
		
		// Loads all shapes off the UI thread while the loading bar shows. The fields it fills
		// (mainShape, the buttons, Face, Ware and their button lists) must be set before the game
		// panel is shown.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				mView.DrawShapesMap.clear();
				mView.mainShape = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/fon1.svg");
				mView.OpenPictureLong("svg/" + mView.sc_name + "/fon2.svg");
				mView.OpenPictureLong("svg/" + mView.sc_name + "/bg1.svg");

				mView.faceShape = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/face.svg");
				mView.noseShape = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/noise.svg");
				mView.bodyShape = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/bust.svg");
				mView.lastShape = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/last.svg");
				mView.menuShape = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/center.svg");
				mView.Btn_prev = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_prev.svg");
				mView.Btn_prev.visible = false;
				mView.Btn_next = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_next.svg");
				mView.Btn_done = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_save.svg");
				mView.Btn_done.visible = false;
				mView.Btn_shape_prev = mView.OpenPictureLong("svg/"
						+ mView.sc_name + "/btn_shape_prev.svg");
				mView.Btn_shape_next = mView.OpenPictureLong("svg/"
						+ mView.sc_name + "/btn_shape_next.svg");
				mView.Btn_bg_prev = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_bg_prev.svg");
				mView.Btn_bg_prev.visible = false;
				mView.Btn_bg_next = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_bg_next.svg");
				mView.Btn_plus = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_plus.svg");
				mView.Btn_minus = mView.OpenPictureLong("svg/" + mView.sc_name
						+ "/btn_minus.svg");

				// One face part per slot, chosen by faceSelected; for example i = 0 with
				// faceSelected[0] = 0 opens svg/sc01/f1_1.svg.
				for (int i = 0; i < mView.MAX_FACE_SIZE; i++) {
					DrawShape dr = mView.OpenPictureLong("svg/"
							+ mView.sc_name + "/f" + (i + 1) + "_"
							+ (mView.faceSelected[i] + 1) + ".svg");
					mView.Face.add(dr);
				}
				// Hides the fifth face part, so MAX_FACE_SIZE must be at least 5 or get(4) throws.
				mView.Face.get(4).visible = false;

				for (int i = 0; i < mView.MAX_FACE_SIZE; i++) {
					DrawShape dr = mView.OpenPictureLong("svg/"
							+ mView.sc_name + "/btn_face_" + (i + 1) + ".svg");
					dr.isButton = true;
					mView.Btn_face.add(dr);
				}

				// Every ware part starts hidden; only slots 2 and 3 are then replaced and shown
				// below.
				for (int i = 0; i < mView.MAX_WARE_SIZE; i++) {
					DrawShape dr = mView.OpenPictureLong("svg/"
							+ mView.sc_name + "/w" + (i + 1) + "_"
							+ (mView.wareSelected[i] + 1) + ".svg");
					dr.visible = false;
					mView.Ware.add(dr);
				}

				mView.defaultWareUP = mView.OpenPictureLong("svg/"
						+ mView.sc_name + "/dfUP.svg");
				mView.defaultWareDOWN = mView.OpenPictureLong("svg/"
						+ mView.sc_name + "/dfDOWN.svg");
				// Slots 2 and 3 get the default lower and upper garments so the figure is dressed
				// at the start; this needs MAX_WARE_SIZE of at least 4.
				mView.Ware.set(2, mView.defaultWareDOWN);
				mView.Ware.set(3, mView.defaultWareUP);
				mView.Ware.get(2).visible = true;
				mView.Ware.get(3).visible = true;

				for (int i = 0; i < mView.MAX_WARE_SIZE; i++) {
					DrawShape dr = mView.OpenPictureLong("svg/"
							+ mView.sc_name + "/btn_ware_" + (i + 1) + ".svg");
					dr.isButton = true;
					mView.Btn_ware.add(dr);
				}
				
				// Views may only be changed on the UI thread, so the menu is shown through
				// menuRL.post rather than from this worker thread.
				mView.SetLoading(false);
				menuRL.post(new Runnable() {
		            public void run() {
		            	menuRL.setVisibility(View.VISIBLE);
		            }
		        });
			}
		});
		th.setPriority(Thread.MAX_PRIORITY);
		th.start();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ADV();

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		boolean playMusic = mPreferences.getBoolean("play_music", true);
		try {
			if (playMusic == true) {
				// After onPause the player is always null, so a new looping player is created on
				// each resume; any failure to create or start it is ignored and the game runs
				// silent.
				if (mMediaPlayer != null)
					mMediaPlayer.start();
				else {
					mMediaPlayer = MediaPlayer.create(this, R.raw.fon);
					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		// Stops and releases the player and drops the reference, so the next onResume builds a
		// fresh one.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}

	/**
	 * Scans the saved folder once, at construction, for files ending in .png in any case, such as
	 * a.PNG. SavePictID is cleared first, so building a new adapter replaces the shared list
	 * instead of adding to it.
	 */
	public class ImageAdapter extends BaseAdapter {

		private final ImageDownloader imageDownloader = new ImageDownloader();

		private String dir_name;

		private File dir;
		private File[] FileList;

		public ImageAdapter(Context c) {
			SavePictID.clear();

			dir_name = Environment.getExternalStorageDirectory() + File.separator
					+ util.SAVED_FOLDER;
			dir = new File(dir_name);
			FileList = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".png");
				}
			});
			// listFiles returns null when the folder is missing or unreadable; the list then stays
			// empty and the grid shows nothing.
			if ((FileList != null) && (FileList.length != 0)) {
				for (File child : FileList) {
					String full_name = dir_name + File.separator
							+ child.getName();
					SavePictID.add(full_name);
				}
			}
		}

		public int getCount() {
			return SavePictID.size();
		}

		/**
		 * Items are addressed only by position in SavePictID, which onItemClick reads directly, so
		 * these return placeholders.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			// Recycled cells keep their size and padding; only new ones are set up.
			if (convertView == null) {
				imageView = new ImageView(parent.getContext());
				sampleW = (int) util.convertDpToPixel(120);
				sampleH = (int) util.convertDpToPixel(90);
				imageView.setLayoutParams(new GridView.LayoutParams(sampleW,
						sampleH));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(10, 10, 10, 10);
			} else {
				imageView = (ImageView) convertView;
			}
			// The white background is set on every call, whether the cell is new or recycled.
			imageView.setBackgroundColor(0xffffffff);

			// ImageDownloader takes "saved" followed by the file path as its key.
			imageDownloader.download("saved" + SavePictID.get(position),
					imageView);
			return imageView;
		}

		public ImageDownloader getImageDownloader() {
			return imageDownloader;
		}

	}

	/**
	 * Full paths of the saved PNGs; the index of each path matches its position in the grid.
	 */
	ArrayList<String> SavePictID = new ArrayList<String>();

	@Override
	public void onBackPressed() {
		// Any panel other than the menu returns to the menu. From the menu, or while the loader
		// still hides every panel, a second back press within 2 seconds exits.
		if (selectRL.getVisibility() == View.VISIBLE || gmRL.getVisibility() == View.VISIBLE) {
			menuRL.setVisibility(View.VISIBLE);
			selectRL.setVisibility(View.INVISIBLE);
			gmRL.setVisibility(View.INVISIBLE);
		} else {
			if (back_twice) {
				super.finish();
			} else {
				back_twice = true;
				Toast.makeText(this, getString(R.string.exit_ask),
						Toast.LENGTH_SHORT).show();
			}
			// A reset thread starts on every press in this branch; each one clears the flag 2000
			// ms after its own press.
			new Thread(new Runnable() { // turn off back twice after 2 seconds
				public void run() {
					try {
						Thread.sleep(2000);
						back_twice = false;
					} catch (InterruptedException e) {
					}
				}
			}).start();
		}
	}

	/**
	 * Counts launches in start_count and saves the count on every call. On every 30th launch it
	 * opens RateActivity unless never_ask_rate is set; for example, a stored 29 becomes 30 and 30
	 * % 30 == 0 opens the prompt.
	 */
	public void RateDialog() {
		// Rate Dialog
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(mainContext);
		int start_cnt = mPreferences.getInt("start_count", 0);
		start_cnt++;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("start_count", start_cnt);
		editor.commit();
		if (start_cnt%30 == 0) {
			boolean nevermore = mPreferences.getBoolean("never_ask_rate",
					false);
			if (!nevermore) {
				startActivity(new Intent(this, RateActivity.class));
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only clicks on saved-picture cells open the image menu.
		if (v.getParent() == mSavePictGrid) {
			// Copied to a final local so the menu and dialog callbacks can use the clicked
			// position after this method returns.
			final int selectedPosition = position;
			try {
				Resources res = mainContext.getResources();
				IconContextMenu ImageMenu = new IconContextMenu(
						this, CONTEXT_MENU_ID);
				ImageMenu.addItem(res, res.getString(R.string.open_image),
						R.drawable.image_open, 1);
				ImageMenu.addItem(res, res.getString(R.string.send_image),
						R.drawable.image_send, 2);
				ImageMenu.addItem(res, res.getString(R.string.delete_image),
						R.drawable.image_delete, 3);

				ImageMenu
						.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
							public void onClick(int menuId) {
								switch (menuId) {
								case 1:
								{
								    // Opens the image in any viewer through a file Uri typed
								    // image/png.
								    File df = new File(SavePictID.get(selectedPosition));
								    Uri uriToImage = Uri.fromFile(df);
								    Intent shareIntent = new Intent();
								    shareIntent.setAction(Intent.ACTION_VIEW);
								    shareIntent.setDataAndType(uriToImage, "image/png");
								    startActivity(shareIntent);									
								}
									break;
								case 2:
								{
								    // Shares the file as an image/png stream.
								    final File df = new File(SavePictID.get(selectedPosition));
								    Uri uriToImage = Uri.fromFile(df);
								    Intent shareIntent = new Intent();
								    shareIntent.setAction(Intent.ACTION_SEND);
								    shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
								    shareIntent.setType("image/png");
								    startActivity(shareIntent);									
								}
									break;
								case 3:
								{
									// The dialog cannot be cancelled, so the user must answer yes
									// or no. Yes deletes the file and sets a new adapter, whose
									// constructor rescans the folder so the grid drops the deleted
									// picture.
									AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);
									builder.setMessage(getString(R.string.delete_image_ask));
									builder.setCancelable(false)
											.setPositiveButton(getString(R.string.yes),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															File df = new File(SavePictID.get(selectedPosition));
															df.delete();
															mSavePictGrid.setAdapter(new ImageAdapter(mainContext));
															dialog.cancel();
														}
													});
									builder.setNegativeButton(getString(R.string.no),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
														}
													});
									AlertDialog alert = builder.create();
									alert.show();

								}
									break;
								}
							}
						});
				ImageMenu.createMenu(getString(R.string.menu_title)).show();
			} catch (Exception e) {
			}
		}
	}

	MediaPlayer mMediaPlayer = null;

	@Override
	public void onClick(View v) {
		// Shows the game panel, marks the scene as loaded, rescales it to the view and asks for a
		// redraw.
		if (v == btn_play) {
			menuRL.setVisibility(View.INVISIBLE);
			selectRL.setVisibility(View.INVISIBLE);
			gmRL.setVisibility(View.VISIBLE);
			mView.loaded_fg = true;
			mView.ScaleScene();
			mView.invalidate();
		} else if (v == btn_saved) {
			menuRL.setVisibility(View.INVISIBLE);
			selectRL.setVisibility(View.VISIBLE);
			gmRL.setVisibility(View.INVISIBLE);
			// A new adapter on each visit rescans the folder, so pictures saved since the last
			// visit appear.
			mSavePictGrid.setAdapter(new ImageAdapter(mainContext));
		} else if (v == btn_options) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else if (v == btn_rate) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.rate_link))));
		}
	}

	AdView adView;

	/**
	 * Builds a 320 by 50 dp banner, starts loading an ad, and places the banner centered at the
	 * top of adRL. Lifecycle methods check adView for null because it exists only after this call.
	 */
	void ADV() {
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) util.convertDpToPixel(320),
				(int) util.convertDpToPixel(50));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adRL.addView(adView, params);
	}

}
