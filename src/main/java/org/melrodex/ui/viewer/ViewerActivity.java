/*
 * Opens the PDF named by the Intent's data path, lays its pages out as ImageViews, and then runs
 * one job chosen from the extras. Seal and hand-note jobs first pass through withPassword, so that
 * a PKCS#12 certificate is unlocked and its encoding kept in certDate. Seals go to
 * ADigitalSignFuntion when a certificate is loaded and to InsertBitmapFuntion when none is. Child
 * screens answer through onActivityResult, and both helpers report through myHandler, whose
 * messages handle turns into hints, dialogs or a redraw. zooms and pageViews are indexed by page
 * number, shared by layout, tap and hand-note code, and rebuilt on every showPages call.
 */
package org.melrodex.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenmevo.ElbeNor.R;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

import org.melrodex.core.DecodeService;
import org.melrodex.core.models.DocumentModel;
import org.melrodex.pdfdroid.analysis.PFXControl;
import org.melrodex.pdfdroid.analysis.UtilsInfo;
import org.melrodex.pdfdroid.analysis.Xmlread;

/**
 * Shows the PDF of its Intent in the stored reading mode and carries out the job that the extras
 * of JarOpenPDFSignInface name: seal (infaceType 2, or a seal image or certificate with no type),
 * annotation (3), text (6), batch validation (7), or verifying all seals (a conUrl with no type).
 * A tap places a waiting seal, or else verifies the signature under it. On leaving it returns
 * result code 1 with PdfFilePath and signStatus.
 */
public class ViewerActivity extends Activity {
	/**
	 * Preferences file read for the reading mode and the stored pfxDataBase64, and handed to
	 * UtilsInfo.getServceUrl for the server URL.
	 */
	private static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";
	/**
	 * Started by class name within this app's package: the hand note screen answers request 3, and
	 * the signature pad answers request 5.
	 */
	private static final String HAND_NOTE = "com.dratetro.azt.handnote.HandNoteActivity";
	private static final String SIGNATURE = "com.fenmevo.signature.SignatureActivity";
	/** Seal images keep their size: one pixel is one point of the page. */
	private static final float BILIZHI = 1f;

	private SharedPreferences mPre;
	private DocumentModel documentModel;
	private ADigitalSignFuntion aDigitalSignFuntion;
	private InsertBitmapFuntion insertBitmapFuntion;
	private String m_fileName;
	/**
	 * Set when open throws. finish then skips both helpers, which were never created, and reports
	 * signStatus "-1".
	 */
	private boolean openFailed;

	private String infaceType;
	private int ocationMode;
	/**
	 * The target page from the extras, at least 1. It is also the fallback page for hand notes and
	 * for their results.
	 */
	private int page;
	private int docX;
	private int docY;
	private boolean isPassSignLocation;
	private String theKeyword;
	private int offX;
	private int offY;
	private int position;
	private byte[] pfxData;
	private String certPassword;
	private byte[] certDate;
	private byte[] sealImage;
	/** 2: the caller's seal image, 5: a seal drawn on the signature pad. */
	private int sealNum = 2;
	/** True while a seal waits for the tap that places it. */
	private boolean placing;

	/**
	 * The page shown in single-page mode; at start it is clamped to the page count.
	 */
	private int current = 1;
	/**
	 * Both arrays get count + 1 slots so that index p is page p and slot 0 stays unused. In
	 * single-page mode only the current page's slots are filled.
	 */
	private float[] zooms;
	private ImageView[] pageViews;
	/** The scrolling view of the continuous reading modes; null in single-page mode. */
	private android.widget.FrameLayout scroll;
	/**
	 * Negated screen position of the hand-note page view. It is set in startHandNote and read back
	 * in onActivityResult.
	 */
	private float scrollX;
	private float scrollY;

	/**
	 * Bound to the main looper, so handle always runs on the main thread, whichever thread sends
	 * the message.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handle(msg.what, msg.getData());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPre = getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
		Intent intent = getIntent();
		m_fileName = intent.getData() == null ? null : intent.getData().getPath();
		infaceType = intent.getStringExtra("infaceType");
		ocationMode = intent.getIntExtra("ocationMode", 1);
		// A page below 1 becomes 1. A page above the count is clamped later, once the document is
		// open.
		page = Math.max(intent.getIntExtra("page", 1), 1);
		docX = intent.getIntExtra("docX", 0);
		docY = intent.getIntExtra("docY", 0);
		isPassSignLocation = intent.getBooleanExtra("isPassSignLocation", false);
		theKeyword = intent.getStringExtra("theKeyword");
		offX = intent.getIntExtra("offX", 0);
		offY = intent.getIntExtra("offY", 0);
		position = intent.getIntExtra("position", 0);
		certPassword = intent.getStringExtra("certPassword");
		sealImage = intent.getByteArrayExtra("Bitmap");
		pfxData = intent.getByteArrayExtra("pfxData");
		// Decided before the stored certificate is loaded. A certificate from the preferences
		// alone therefore never starts a seal job when there is no type.
		boolean sealing = "2".equals(infaceType) || infaceType == null && (sealImage != null || pfxData != null);
		if (pfxData == null) {
			// With no certificate in the extras, this falls back to the Base64 certificate stored
			// in the preferences.
			pfxData = Xmlread.getFromBASE64Byte(mPre.getString("pfxDataBase64", null));
		}
		// An empty certificate counts as none, so every later check only needs to test for null.
		if (pfxData != null && pfxData.length == 0) {
			pfxData = null;
		}
		String conUrl = intent.getStringExtra("conUrl");
		// Like sealing, this is decided before the stored server URL fills in. Only type 7 or an
		// explicit conUrl with no type starts batch validation.
		boolean verifyAll = "7".equals(infaceType) || infaceType == null && !UtilsInfo.isNUll(conUrl);
		if (UtilsInfo.isNUll(conUrl)) {
			conUrl = UtilsInfo.getServceUrl(mPre, this);
		}
		String loginname = intent.getStringExtra("loginname");

		documentModel = new DocumentModel();
		try {
			// Only a RuntimeException from open is caught. On one, the activity hints, finishes
			// and returns before either helper exists.
			documentModel.decodeService.open(m_fileName, null);
		} catch (RuntimeException e) {
			openFailed = true;
			HintMessage.presentation(this, getString(R.string.open_failure));
			finish();
			return;
		}
		aDigitalSignFuntion = new ADigitalSignFuntion(this, myHandler, m_fileName, ocationMode, conUrl, loginname, null,
				"3", documentModel, BILIZHI);
		insertBitmapFuntion = new InsertBitmapFuntion(this, myHandler, m_fileName, ocationMode, conUrl, loginname, null,
				"3", documentModel, intent.getStringExtra("module"));
		// Clamps the start page to the page count, so single-page mode shows a page that exists.
		current = Math.min(page, documentModel.decodeService.getPageCount());
		showPages();
		if (verifyAll) {
			aDigitalSignFuntion.batchValidationTip();
			aDigitalSignFuntion.batchValidation(documentModel.decodeService.getPageCount());
		}
		// Types 3 and 6 go to the hand note, and a seal job goes to startSeal. Both wait for the
		// certificate password first.
		if (sealing || "3".equals(infaceType) || "6".equals(infaceType)) {
			final boolean seal = sealing;
			// Posted to the window, it runs once the pages are laid out: the hand note needs their size.
			getWindow().getDecorView().post(new Runnable() {
				public void run() {
					withPassword(new Runnable() {
						public void run() {
							if (seal) {
								startSeal();
							} else {
								startHandNote();
							}
						}
					});
				}
			});
		}
	}

	/** Lays out the pages in the reading mode that PowerReadModelActivity stored. */
	private void showPages() {
		// Any value other than SINGLE_PAGE and HORIZONTAL, the default VERTICALL included, gives
		// vertical continuous scrolling.
		String model = mPre.getString("reading_model", "VERTICALL");
		boolean single = "SINGLE_PAGE".equals(model);
		boolean horizontal = "HORIZONTAL".equals(model);
		DecodeService decodeService = documentModel.decodeService;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int count = decodeService.getPageCount();
		zooms = new float[count + 1];
		pageViews = new ImageView[count + 1];
		LinearLayout pages = new LinearLayout(this);
		pages.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		for (int p = 1; p <= count; p++) {
			if (single && p != current) {
				continue;
			}
			RectF size = decodeService.getPageSize(p);
			// The zoom fits the page width to the screen. For example, a 595-point page on a
			// 1080-pixel screen gets about 1.815 pixels per point.
			float zoom = metrics.widthPixels / size.width();
			if (single) {
				// Single-page mode also fits 85% of the screen height, and the smaller of the two
				// zooms wins, so the page buttons below stay on screen.
				zoom = Math.min(zoom, metrics.heightPixels * 0.85f / size.height());
			}
			zooms[p] = zoom;
			ImageView view = new ImageView(this);
			view.setImageBitmap(decodeService.renderBitmap(p, zoom));
			// Leaves a 4-pixel gap after each page, on the side that faces the next page.
			view.setPadding(0, 0, horizontal ? 4 : 0, horizontal ? 0 : 4);
			// Copied into a final local, so each listener keeps its own page number.
			final int tapped = p;
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Dividing by this page's zoom turns view pixels into page points from the
						// top-left corner, which is what onPageTap expects.
						onPageTap(tapped, event.getX() / zooms[tapped], event.getY() / zooms[tapped]);
					}
					// Consuming every event keeps ACTION_UP coming to this listener. A plain
					// ImageView that returned false on ACTION_DOWN would get no later events.
					return true;
				}
			});
			pageViews[p] = view;
			pages.addView(view);
		}
		// Reset on each call and set again only for the continuous modes, so startHandNote can
		// tell single-page mode by null.
		scroll = null;
		if (single) {
			LinearLayout screen = new LinearLayout(this);
			screen.setOrientation(LinearLayout.VERTICAL);
			screen.addView(pages);
			LinearLayout bar = new LinearLayout(this);
			bar.addView(pageButton(R.string.previous_page, -1));
			bar.addView(pageButton(R.string.next_page, 1));
			screen.addView(bar);
			setContentView(screen);
		} else {
			// Both scroll view types are FrameLayouts, so the field holds either one.
			scroll = horizontal ? new HorizontalScrollView(this) : new ScrollView(this);
			scroll.addView(pages);
			setContentView(scroll);
		}
	}

	private Button pageButton(int text, final int step) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps outside 1 to the page count are ignored. A valid step rebuilds the whole
				// screen for the new page.
				int next = current + step;
				if (next >= 1 && next <= documentModel.decodeService.getPageCount()) {
					current = next;
					showPages();
				}
			}
		});
		return button;
	}

	/** x and y are page points from the page's top-left corner. */
	void onPageTap(int tappedPage, float x, float y) {
		// A waiting seal takes the tap first, and the flag is cleared before sealing so a second
		// tap does not place another seal.
		if (placing) {
			placing = false;
			seal(tappedPage, x, y);
		} else if (pfxData != null) {
			aDigitalSignFuntion.verifOrDelect(x, y, tappedPage);
		} else {
			insertBitmapFuntion.verifOrDelect(x, y, tappedPage);
		}
	}

	/** Runs next once the certificate opens with its password, asking for the password if needed. */
	private void withPassword(final Runnable next) {
		if (pfxData == null) {
			next.run();
			return;
		}
		// The password is tried only when one is known. A null certificate means the password is
		// missing or wrong.
		Certificate cert = certPassword == null ? null : new PFXControl().getCertificate(pfxData, null, certPassword);
		if (cert != null) {
			try {
				// certDate keeps the encoded certificate for the later seal calls, and next runs
				// only after it is stored.
				certDate = cert.getEncoded();
				next.run();
			} catch (CertificateEncodingException e) {
				HintMessage.presentation(this, getString(R.string.analysis_cert_Exception));
			}
			return;
		}
		// A known password that failed gets an error hint before the prompt; a missing password
		// goes straight to the prompt.
		if (certPassword != null) {
			HintMessage.presentation(this, getString(R.string.password_error));
		}
		final EditText view = new EditText(this);
		view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(getString(R.string.password_tip)).setView(view)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The entered password is retried through a recursive call, so a wrong one
						// shows the error and the prompt again. Cancel drops the job.
						certPassword = view.getText().toString().trim();
						withPassword(next);
					}
				}).setNegativeButton(getString(R.string.cancel), null).create().show();
	}

	/** The seal job: the image comes from the caller or the signature pad, the place from the extras or a tap. */
	private void startSeal() {
		if (sealImage == null) {
			// Without an image, the signature pad opens. Its result comes back through
			// onActivityResult with code 5, which stores the image and calls startSeal again.
			startActivityForResult(new Intent().setClassName(this, SIGNATURE), 5);
		} else if (ocationMode == 2) {
			if (pfxData != null) {
				aDigitalSignFuntion.addSealFormOcationMode(page, theKeyword, offX, offY, position, pfxData, certPassword,
						sealImage, sealNum, certDate);
			} else {
				insertBitmapFuntion.addSealFormOcationMode(page, theKeyword, offX, offY, position, sealImage, sealNum);
			}
		} else if (isPassSignLocation) {
			seal(page, docX, docY);
		} else {
			placing = true;
			HintMessage.presentation(this, getString(R.string.place_seal));
		}
	}

	private void seal(int onPage, float x, float y) {
		if (pfxData != null) {
			// Passes 0 for width and height. The int casts drop fractions of a point from tapped
			// coordinates.
			aDigitalSignFuntion.addSealCoorFormSignSystem(onPage, (int) x, (int) y, 0, 0, pfxData, certPassword, sealImage,
					sealNum, certDate);
		} else {
			insertBitmapFuntion.addSealCoorFormSignSystem(onPage, (int) x, (int) y, 0, 0, sealImage, sealNum);
		}
	}

	/** Annotation (drawing) and text jobs: the hand note screen over the page. */
	private void startHandNote() {
		// Uses the requested page if it has a view, else the current one; in single-page mode only
		// the current page has a view.
		int onPage = pageViews[page] != null ? page : current;
		ImageView view = pageViews[onPage];
		// Scrolling first lets getLocationOnScreen below report the page's position after the
		// scroll.
		if (scroll != null) { // the note is written on the part of the page that is on screen
			scroll.scrollTo(view.getLeft(), view.getTop());
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Adding these negated offsets to a screen coordinate gives a coordinate inside the page
		// view, in view pixels.
		scrollX = -location[0];
		scrollY = -location[1];
		Intent intent = new Intent().setClassName(this, HAND_NOTE);
		intent.putExtra("viewWidth", (float) view.getWidth());
		intent.putExtra("viewHeight", (float) view.getHeight());
		intent.putExtra("currentmoblieScrollX", scrollX);
		intent.putExtra("currentmoblieScrollY", scrollY);
		// Where a text note goes: the middle of the page's part on screen.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: a view at screen x -100 with width 1200 on a 1080-wide screen gives (0 + 1080)
		// / 2 = 540.
		intent.putExtra("zx", (Math.max(0, location[0]) + Math.min(metrics.widthPixels, location[0] + view.getWidth())) / 2f);
		intent.putExtra("zy", (Math.max(0, location[1]) + Math.min(metrics.heightPixels, location[1] + view.getHeight())) / 2f);
		intent.putExtra("zoom", zooms[onPage]);
		intent.putExtra("page", onPage);
		// Tells the hand note which job it runs: 6 for text, 3 for drawing. The screen returns it
		// as num, and it is passed on as the seal number.
		intent.putExtra("num", "6".equals(infaceType) ? 6 : 3);
		intent.putExtra("screenheight", getResources().getDisplayMetrics().heightPixels);
		intent.putExtra("pfxData", pfxData);
		intent.putExtra("certPassword", certPassword);
		intent.putExtra("isIdeaOrWriteSign", "6".equals(infaceType) ? "1" : "2");
		startActivityForResult(intent, 3);
	}

	/**
	 * Reads a numeric extra of any boxed type as a float. A missing key or a value that is not a
	 * number gives 0, which the maxX <= minX test relies on.
	 */
	private static float number(Bundle extras, String key) {
		Object value = extras.get(key);
		return value instanceof Number ? ((Number) value).floatValue() : 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry handWrittenData are acted on. Cancelled or empty results are
		// ignored.
		byte[] image = data == null ? null : data.getByteArrayExtra("handWrittenData");
		if (image == null) {
			return;
		}
		// Result code 5 comes from the signature pad: its image replaces the caller's seal,
		// sealNum becomes 5, and the seal job restarts with it.
		if (resultCode == 5) {
			sealImage = image;
			sealNum = 5;
			startSeal();
		} else if (resultCode == 3) {
			Bundle extras = data.getExtras();
			int onPage = data.getIntExtra("page", page);
			int num = data.getIntExtra("num", 3);
			// The zoom of the page the note was made on turns its pixels back into page points.
			float zoom = zooms[onPage];
			float minX = number(extras, "minX");
			float minY = number(extras, "minY");
			float maxX = number(extras, "maxX");
			float maxY = number(extras, "maxY");
			if (maxX <= minX) { // a text note has no drawn box: it goes where the note began, at its own size
				minX = maxX = number(extras, "zx");
				minY = maxY = number(extras, "zy");
			}
			// Example: a box from 100 to 300 at zoom 2 with scrollX -50 gives x = round((200 - 50)
			// / 2) = 75 and width = round(200 / 2) = 100.
			int x = Math.round(((minX + maxX) / 2 + scrollX) / zoom);
			int y = Math.round(((minY + maxY) / 2 + scrollY) / zoom);
			int width = Math.round((maxX - minX) / zoom);
			int height = Math.round((maxY - minY) / zoom);
			// Keyword mode ignores the computed box and places the image by keyword, as startSeal
			// does.
			if (ocationMode == 2 && pfxData != null) {
				aDigitalSignFuntion.addSealFormOcationMode(onPage, theKeyword, offX, offY, position, pfxData, certPassword,
						image, num, certDate);
			} else if (ocationMode == 2) {
				insertBitmapFuntion.addSealFormOcationMode(onPage, theKeyword, offX, offY, position, image, num);
			} else if (pfxData != null) {
				aDigitalSignFuntion.addSealCoorFormSignSystem(onPage, x, y, width, height, pfxData, certPassword, image, num,
						certDate);
			} else {
				insertBitmapFuntion.addSealCoorFormSignSystem(onPage, x, y, width, height, image, num);
			}
		}
	}

	/** The Handler messages of ADigitalSignFuntion and InsertBitmapFuntion. */
	private void handle(int what, final Bundle data) {
		// Messages that arrive after finish has started are dropped, since the dialogs and hints
		// would have no screen.
		if (isFinishing()) {
			return;
		}
		aDigitalSignFuntion.setM_Dialog();
		insertBitmapFuntion.setM_Dialog();
		switch (what) {
		case 1:
			aDigitalSignFuntion.setSealList(data.getFloat("page"), data.getFloat("zx"), data.getFloat("zy"),
					data.getByteArray("pfxCertData"), data.getString("certPassword"), data.getString("xmlDoc"),
					data.getByteArray("certDate"), data.getInt("num"));
			break;
		case 2:
			aDigitalSignFuntion.setSealImage(data.getFloat("page"), data.getFloat("zx"), data.getFloat("zy"),
					data.getByteArray("pfxCertData"), data.getString("certPassword"), data.getString("xmlDoc"),
					data.getByteArray("certDate"), data.getInt("num"));
			break;
		case 4:
			// After a save, every page is rendered again from the document before the success hint
			// shows.
			showPages();
			HintMessage.presentation(this, getString(R.string.save_success));
			break;
		case 12:
			// A list of handles goes to ADigitalSignFuntion's signature list. A single handle
			// opens InsertBitmapFuntion's verify-or-delete menu.
			if (data.containsKey("docHanldlist")) {
				aDigitalSignFuntion.showSignatureList(data.getInt("page"), data.getIntegerArrayList("docHanldlist"),
						data.getIntegerArrayList("signaturelist"));
			} else if (data.containsKey("docHanld")) {
				insertBitmapFuntion.verifOrDelectMenu(data.getLong("docHanld"), data.getInt("page"));
			}
			break;
		case 13:
			HintMessage.presentation(this, getString(data.getBoolean("fal") ? R.string.verif_succeed : R.string.verif_failure));
			break;
		case 16:
			// Only a positive delectNum leads to the helper's delete-and-update call.
			if (data.getInt("delectNum") > 0) {
				aDigitalSignFuntion.delectSealOrWriteUpdataPDFView(data.getInt("num"), data.getByteArray("pfxCertData"),
						data.getString("certPassword"), "", "", data.getByteArray("certDate"));
			}
			break;
		case 17:
			// String.valueOf shows "null" instead of throwing when no text came with the message.
			HintMessage.presentation(this, String.valueOf(data.getString("strException")));
			break;
		case 19:
			showSignInfo(data);
			break;
		case 20:
			// The server's code is appended to the error text; a missing code appends "null".
			HintMessage.presentation(this, getString(R.string.server_error) + data.getString("falg"));
			break;
		case 40:
			showBatchValidation(Xmlread.batchValidationAnalysis(data.getString("batchValidationXml")));
			break;
		default:
			// Maps each remaining code to its hint by index, so the two arrays must keep the same
			// length and order. Codes in neither array show nothing.
			int[] codes = { 3, 7, 9, 11, 15, 18, 21, 24, 25 };
			int[] texts = { R.string.server_timeout, R.string.save_failure, R.string.server_unreachable,
					R.string.no_seal, R.string.no_server_url, R.string.no_cert_id, R.string.deleted_offline,
					R.string.server_error, R.string.no_sdcard };
			for (int i = 0; i < codes.length; i++) {
				if (codes[i] == what) {
					HintMessage.presentation(this, getString(texts[i]));
				}
			}
		}
	}

	/** Message 19: a verified signature (with "fal") offers its details and deletion; a read one shows its details. */
	private void showSignInfo(final Bundle data) {
		// sealFlag is read as an int and passed on as text; when it is absent this gives "0".
		final String flag = String.valueOf(data.getInt("sealFlag"));
		if (!data.containsKey("fal")) {
			insertBitmapFuntion.signInfo(data.getString("subjectName"), data.getString("issuerName"),
					data.getString("contactInfo"), data.getString("signDate"), data.getString("signReason"), flag);
		} else if (!data.getBoolean("fal")) {
			HintMessage.presentation(this, getString(R.string.verif_failure));
		} else {
			// Item 0 shows details and item 1 starts deletion; item 2 only closes the dialog.
			String[] items = { getString(R.string.sign_details), getString(R.string.sign_delete), getString(R.string.cancel) };
			new AlertDialog.Builder(this).setTitle(getString(R.string.verif_succeed))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								aDigitalSignFuntion.signInfo(data.getString("subjectName"), data.getString("issuerName"),
										data.getString("contactInfo"), data.getString("signDate"),
										data.getString("signReason"), flag, true);
							} else if (which == 1) {
								aDigitalSignFuntion.setUserCertPassword(data.getInt("page"), data.getLong("docHanld"), 0);
							}
						}
					}).create().show();
		}
	}

	private void showBatchValidation(ArrayList<BatchValidation> list) {
		// A null or empty result shows a no-signature hint instead of an empty dialog.
		if (list == null || list.isEmpty()) {
			HintMessage.presentation(this, getString(R.string.no_signature));
			return;
		}
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			BatchValidation v = list.get(i);
			// Each entry has three lines: the id with its result, then the subject, then the
			// signing and validity times.
			items[i] = v.getId() + " " + getString("0".equals(v.getIsValidation()) ? R.string.verif_succeed : R.string.verif_failure)
					+ "\n" + v.getSubject() + "\n" + v.getSignTime() + " / " + v.getValidtime();
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.batch_validation)).setItems(items, null)
				.setPositiveButton(getString(R.string.ok), null).create().show();
	}

	@Override
	public void finish() {
		// Overridden so that every exit, the failed open included, returns result 1 with the file
		// path and the status.
		Intent data = new Intent();
		data.putExtra("PdfFilePath", m_fileName);
		String signStatus = "-1";
		if (!openFailed) {
			signStatus = aDigitalSignFuntion.getIsFileAlert();
			// A status of "3" from the signing helper gives way to the stamp helper's status.
			if ("3".equals(signStatus)) {
				signStatus = insertBitmapFuntion.getIsFileAlert();
			}
		}
		data.putExtra("signStatus", signStatus);
		setResult(1, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// documentModel is created before open is called, so it exists here even after a failed
		// open.
		documentModel.decodeService.recycle();
	}
}
