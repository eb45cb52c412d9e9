/*
 * Signs, seals, verifies and deletes signature annotations in a PDF opened in the viewer, and
 * fetches certificates, seal lists and seal images from a server. Network and PDF work runs on new
 * threads that call documentModel.decodeService. Each thread reports back only by sending numbered
 * messages to myHandler, so the owning activity drives the next step: message 1 leads to
 * setSealList, message 2 to setSealImage, and message 12 to showSignatureList. Fields shared
 * between calls include the keyword placement settings (theKeyword, offX, offY, position), the
 * list selection numCert, the current progress dialog, and isFileAlert, which is set after the PDF
 * is saved.
 */
package org.melrodex.ui.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.fenmevo.ElbeNor.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.melrodex.core.DecodeService;
import org.melrodex.core.models.DocumentModel;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfCoreRuntimeException;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfCoreStatusException;
import org.melrodex.pdfdroid.analysis.FileUtils;
import org.melrodex.pdfdroid.analysis.PFXControl;
import org.melrodex.pdfdroid.analysis.UtilsInfo;
import org.melrodex.pdfdroid.analysis.Xmlread;
import org.melrodex.pdfdroid.entiy.SealImag;
import org.melrodex.pdfdroid.entiy.SealList;
import org.melrodex.pdfdroid.entiy.SignSealList;
import org.melrodex.pdfdroid.servert.ConnectionDetector;
import org.melrodex.pdfdroid.servert.ConnectionService;
import org.melrodex.pdfdroid.sql.SqlServlet;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ADigitalSignFuntion {
	/**
	 * Name of the private SharedPreferences file that getPfxDataBase64 reads the stored PFX data
	 * from.
	 */
	private static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";

	/**
	 * Kept as a plain Context, but the constructor only accepts a ViewerActivity, so dialogs and
	 * startActivity calls run against a real activity.
	 */
	private Context activity;
	/**
	 * The only way results leave this class. Worker threads post numbered messages here, and the
	 * receiving side decides what each number means.
	 */
	private Handler myHandler;
	SharedPreferences mPre = null;
	private String m_fileName;
	/**
	 * 1：坐标加章，2：关键字加章
	 */
	private int ocationMode;
	private String isSystemOutputOrInput = "1";
	private final int weigth = 0;
	private final int height = 0;
	/**
	 * Pattern used to format the validation time in batchValidation and to parse the server time
	 * in getServiceTimeAnalysis.
	 */
	private final String timeFormat = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Holds only the most recent progress dialog. Each new show overwrites it, so setM_Dialog can
	 * dismiss only the last one opened.
	 */
	private ProgressDialog m_Dialog;
	/**
	 * Replaced by the constructor argument. Set to "1" after a successful seal or P7 save and to
	 * "2" after the delete path saves the file; getIsFileAlert exposes it.
	 */
	private String isFileAlert = "3";
	private String conUrl;
	private String loginname;
	private String userId;
	private final String login = "1";
	private final String[] arrSealMenu = new String[] {"验证签名", "退出菜单"};
	/**
	 * Index picked in the seal-list dialog, or -1 when nothing is picked. It is reset to -1 each
	 * time the list opens, after confirming and on cancel.
	 */
	int numCert;
	/**
	 * Keyword placement settings. addSealFormOcationMode sets them and the seal thread reads them
	 * later when ocationMode is 2, so they must be set before readCertFile starts that thread.
	 */
	String theKeyword = "";
	int offX = 0;
	int offY = 0;

	int position = 0;
	/**
	 * Scale factor passed unchanged to addSignOrWriteAnnotation for coordinate seals. The keyword
	 * path does not use it.
	 */
	float bilizhi;
	
	private String sujectName;
	
	public void setBilizhi(float bilizhi) {
		this.bilizhi = bilizhi;
	}

	/**
	 * Source of decodeService for every PDF operation here. It must be set, through the
	 * constructor or the setter, before any worker thread runs.
	 */
	DocumentModel documentModel;

	public void setDocumentModel(DocumentModel documentModel) {
		this.documentModel = documentModel;
	}

	private String docId;

	/**
	 * Filled by verifOrDelect with matching annotation handles and their annotation IDs at the
	 * same index, then sent in message 12. clearArrayList empties both lists.
	 */
	ArrayList<Integer> docHanldlist = new ArrayList<Integer>();
	ArrayList<Integer> signaturelist = new ArrayList<Integer>();

	/**
	 * 初始化处理对象
	 *
	 * @param myHandler
	 *            Handler对象
	 */
	public ADigitalSignFuntion(ViewerActivity activity, Handler myHandler, String m_fileName, int ocationMode, String conUrl, String loginname, String userId, String isFileAlert, DocumentModel documentModel,float bilizhi) {
		super();
		// Only stores the arguments. No thread or dialog starts until one of the public methods is
		// called.
		this.activity = activity;
		this.myHandler = myHandler;
		this.m_fileName = m_fileName;
		this.ocationMode = ocationMode;
		this.conUrl = conUrl;
		this.loginname = loginname;
		this.userId = userId;
		this.isFileAlert = isFileAlert;
		this.documentModel = documentModel;
		this.bilizhi = bilizhi;
	}

	/**
	 * ProgressDialog.show needs a thread that can show UI, so getServiceCertData has to be called
	 * from such a thread even though its network work runs in the background.
	 */
	private void getPFXCertTip() {
		m_Dialog = ProgressDialog.show(activity, activity.getString(R.string.get_serverCert), activity.getString(R.string.wait), true);
		m_Dialog.setCancelable(true);
	}

	/**
	 * 获取服务器证书
	 * 
	 * @param certUrl
	 * @param isInputPwd
	 * @param num
	 * @param isSupportHW
	 */
	public void getServiceCertData(final String certUrl, final int isInputPwd, final int num, final int isSupportHW) {
		// The dialog is shown before the thread starts, so it stays up while the download runs.
		getPFXCertTip();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Every worker first checks the SD card and sends message 25 when it is absent,
				// without touching the network.
				boolean flag = FileUtils.isSdCardExist();
				if (flag) {
					String result;
					Message message = myHandler.obtainMessage();
					// An empty certificate URL is reported as message 15 instead of being
					// requested.
					if (UtilsInfo.isNUll(certUrl)) {
						message.what = 15;
						myHandler.sendMessage(message);
					} else {
						// The downloaded text goes through backData with type 3, which on a normal
						// reply ends in getServiceCertDataAnalysis and message 41.
						result = ConnectionService.downLoadORUploadPDFFile(certUrl, null);
						backData(result, 3, null, 0, 0, 0, null, null, false, isFileAlert, num, isInputPwd, isSupportHW);
					}
				} else {
					Message message = myHandler.obtainMessage();
					message.what = 25;
					myHandler.sendMessage(message);
				}
			}

		}).start();

	}

	/**
	 * Routes a server reply. "1" becomes message 9, "4" becomes message 24 and "TIMEOUT" becomes
	 * message 3. Any other non-null text goes to the parser chosen by type: 1 for seal list, 2 for
	 * seal image, 3 for server certificate. A null result sends nothing.
	 */
	public void backData(String result, int type, byte[] certDate, float page, float zx, float zy, byte[] pfxCertData, String certPassword, boolean isFileAlert, String isFileAlertStr, int num, int isInputPwd, int isSupportHW) {
		Message message = myHandler.obtainMessage();
		if ("1".equals(result)) {
			message.what = 9;
			myHandler.sendMessage(message);
		} else if ("4".equals(result)) {
			message.what = 24;
			myHandler.sendMessage(message);
		} else if ("TIMEOUT".equals(result)) {// 超时
			message.what = 3;
			myHandler.sendMessage(message);
		} else if (result != null && !"1".equals(result) && !"4".equals(result) && !"TIMEOUT".equals(result)) {
			if (type == 1) {
				getSealListAnalysis(result, certDate, page, zx, zy, pfxCertData, certPassword, num);
			} else if (type == 2) {
				getSealImageAnalysis(result, certDate, page, zx, zy, pfxCertData, certPassword, num);
			} else if (type == 3) {
				getServiceCertDataAnalysis(result, num, isInputPwd, isSupportHW);
			}
		}

	}

	/**
	 * Passes the raw certificate reply and the caller's options unchanged in message 41, so the
	 * handler can continue with the same num, isInputPwd and isSupportHW.
	 */
	private void getServiceCertDataAnalysis(String xmlDoc, int num, int isInputPwd, int isSupportHW) {
		Message message = myHandler.obtainMessage();
		Bundle bundle = new Bundle();
		message.what = 41;
		bundle.putString("xmlDoc", xmlDoc);
		bundle.putInt("num", num);
		bundle.putInt("isInputPwd", isInputPwd);
		bundle.putInt("isSupportHW", isSupportHW);
		message.setData(bundle);
		myHandler.sendMessage(message);
	}

	/**
	 * 业务系统坐标输入
	 */
	public void addSealCoorFormBusiness(int page, int zx, int zy, int width, int height, byte[] pfxCertData, String certPassword, byte[] sealImgData, int num, byte[] certDate) {
		// Business-system and sign-system input both go through readCertFile. There is no
		// difference between the two entry points.
		readCertFile(page, zx, zy, width, height, pfxCertData, certPassword, sealImgData, num, certDate);
	}

	/**
	 * 系统输入
	 */
	public void addSealCoorFormSignSystem(int page, int zx, int zy, int width, int height, byte[] pfxCertData, String certPassword, byte[] sealImgData, int num, byte[] certDate) {
		readCertFile(page, zx, zy, width, height, pfxCertData, certPassword, sealImgData, num, certDate);
	}

	/**
	 * 读取证书文件
	 * 
	 * @param page
	 * @param zx
	 * @param zy
	 * @param weight
	 * @param height
	 * @param pfxCertData
	 * @param certPassword
	 * @param sealImgData 印章图片
	 * @param num
	 * @param certDate
	 */
	private void readCertFile(float page, float zx, float zy, float weight, float height, byte[] pfxCertData, String certPassword, byte[] sealImgData, int num, byte[] certDate) {
		// Maps num to the sealType passed on. 1 or 2 gives type 1 and needs image data, 3 or 6
		// gives type 5, and 5 gives type 6. 4 and any other value do nothing. For example, num 6
		// with a width of 12.7 seals with type 5 and a width of 12, because the float is
		// truncated.
		if (num == 1 || num == 2) {
			if (sealImgData != null) {
				addSealTip();// 盖章提示
				// Sealing needs image bytes for num 1 and 2. With none, only a hint is shown and
				// no dialog or thread starts.
				addSealImgOrgWriterSignImg(page, zx, zy, (int) weight, (int) height, pfxCertData, certPassword, sealImgData, 1, num, "", "", certDate, ocationMode);
			} else {
				HintMessage.presentation(activity, activity.getString(R.string.no_bitmap));
			}
		} else if (num == 3) {
			addSealTip();
			// For num 3, 5 and 6 the image may be null, because it is passed through without a
			// check.
			addSealImgOrgWriterSignImg(page, zx, zy, (int) weight, (int) height, pfxCertData, certPassword, sealImgData, 5, num, "", "", certDate, ocationMode);
		} else if (num == 4) {
			// 不做处理
		} else if (num == 5) {
			addSealTip();
			addSealImgOrgWriterSignImg(page, zx, zy, (int) weight, (int) height, pfxCertData, certPassword, sealImgData, 6, num, "", "", certDate, ocationMode);
		} else if (num == 6) {
			addSealTip();
			addSealImgOrgWriterSignImg(page, zx, zy, (int) weight, (int) height, pfxCertData, certPassword, sealImgData, 5, num, "", "", certDate, ocationMode);
		}
	}

	/**
	 * Fetches the user's seal list in the background. The login name and user ID are normalised to
	 * empty strings first, so the request XML never holds null for them.
	 */
	private void getSealList(final float page, final float zx, final float zy, final byte[] pfxCertData, final String certPassword, final byte[] certDate, final int num) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean flag = FileUtils.isSdCardExist();
				if (flag) {
					if (UtilsInfo.isNUll(loginname)) {
						loginname = "";
					}
					if (UtilsInfo.isNUll(userId)) {
						userId = "";
					}
					Message message = myHandler.obtainMessage();
					String seallist = SqlServlet.getURLSealFileList(conUrl, loginname);
					if (UtilsInfo.isNUll(seallist)) {
						message.what = 15;
						myHandler.sendMessage(message);
					} else {
						byte[] base64 = null;
						String SerialNumber = null;
						// The serial number sent to the server is the certificate bytes run
						// through Xmlread.getFromBASE64ByteEncode and turned into a String with
						// the platform charset.
						base64 = Xmlread.getFromBASE64ByteEncode(certDate);
						SerialNumber = new String(base64);

						String xmlDoc = new String(FileUtils.createGetSealListXml(loginname, SerialNumber, userId));
						String result = ConnectionService.getOutputStreamexternal(seallist, xmlDoc);
						// Type 1 sends a normal reply on to getSealListAnalysis, which hands it to
						// the UI side as message 1.
						backData(result, 1, certDate, page, zx, zy, pfxCertData, certPassword, false, isFileAlert, num);
					}
				} else {
					Message message = myHandler.obtainMessage();
					message.what = 25;
					myHandler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Same routing as the longer overload but without the type 3 branch. Replies "1", "4" and
	 * "TIMEOUT" map to messages 9, 24 and 3, and a null result sends nothing.
	 */
	public void backData(String result, int type, byte[] certDate, float page, float zx, float zy, byte[] pfxCertData, String certPassword, boolean flag, String isFileAlert, int num) {
		Message message = myHandler.obtainMessage();
		if ("1".equals(result)) {
			message.what = 9;
			myHandler.sendMessage(message);
		} else if ("4".equals(result)) {
			message.what = 24;
			myHandler.sendMessage(message);
		} else if ("TIMEOUT".equals(result)) {// 超时
			message.what = 3;
			myHandler.sendMessage(message);
		} else if (result != null && !"1".equals(result) && !"4".equals(result) && !"TIMEOUT".equals(result)) {
			if (type == 1) {
				getSealListAnalysis(result, certDate, page, zx, zy, pfxCertData, certPassword, num);
			} else if (type == 2) {
				getSealImageAnalysis(result, certDate, page, zx, zy, pfxCertData, certPassword, num);
			}
		}
	}

	/**
	 * 印章列表解析
	 */

	public void getSealListAnalysis(String xmlDoc, byte[] certDate, float page, float zx, float zy, byte[] pfxCertData, String certPassword, int num) {
		// Packs the list XML together with the signing credentials and position into message 1, so
		// that setSealList, called from the handler, can carry them on to the image request.
		Bundle bundle = new Bundle();
		Message message = myHandler.obtainMessage();
		message.what = 1;
		bundle.putString("xmlDoc", xmlDoc);
		bundle.putByteArray("pfxCertData", pfxCertData);
		bundle.putString("certPassword", certPassword);
		bundle.putByteArray("certDate", certDate);
		bundle.putFloat("page", page);
		bundle.putInt("num", num);
		bundle.putFloat("zx", zx);
		bundle.putFloat("zy", zy);
		message.setData(bundle);
		myHandler.sendMessage(message);
	}

	/**
	 * Must run where dialogs can be shown. It parses the list and shows a single-choice dialog
	 * labelled from 1, for example "1-A" and "2-B". OK with a choice fetches that seal's image. An
	 * empty list sends message 11, and an error code other than "0" sends message 20 with that
	 * code.
	 */
	protected void setSealList(final float page, final float zx, final float zy, final byte[] pfxCertData, final String certPassword, String xmlDoc, final byte[] certDate, final int num) {
		// Clears any choice left from an earlier dialog, so OK without a new tap counts as "no
		// selection".
		numCert = -1;
		Bundle bundle = new Bundle();
		Message message = myHandler.obtainMessage();
		SignSealList signSealList = Xmlread.sealFileListAnalysis(xmlDoc);
		// Only the error code "0" is treated as a usable list.
		final String falg = signSealList.getError();

		if ("0".equals(falg)) {
			final ArrayList<SealList> seallist = signSealList.getSeList();
			if (seallist.size() > 0) {
				String[] str = new String[seallist.size()];
				for (int i = 0; i < seallist.size(); i++) {
					str[i] = (i + 1) + "-" + seallist.get(i).getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.seal_list));

				// Tapping an item only records it. Nothing is fetched until OK is pressed.
				builder.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						numCert = which;
					}
				});

				builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// The index is taken from the list captured for this dialog, then reset,
						// so a second OK without a new choice shows the hint instead of repeating
						// the request.
						if (numCert > -1) {
							String dID = seallist.get(numCert).getSealId();
							numCert = -1;
							m_Dialog = ProgressDialog.show(activity, activity.getString(R.string.gain_seal), activity.getString(R.string.wait), true);
							m_Dialog.setCancelable(true);
							getSealImage(dID, certDate, page, zx, zy, pfxCertData, certPassword, num);
						} else {
							HintMessage.presentation(activity, activity.getString(R.string.no_select_Seal));
						}
					}
				});

				builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						numCert = -1;
					}
				});

				builder.create();
				builder.show();
			} else {
				// The bundle is empty here; message 11 alone signals that the list had no seals.
				message.what = 11;
				message.setData(bundle);
				myHandler.sendMessage(message);
			}
		} else {
			// The server's error code travels under the key "falg" for the handler to show.
			message.what = 20;
			bundle.putString("falg", falg);
			message.setData(bundle);
			myHandler.sendMessage(message);
		}
	}

	/**
	 * 获取印章库接口,sealId
	 */
	public void getSealImage(final String sealId, final byte[] certDate, final float page, final float zx, final float zy, final byte[] pfxCertData, final String certPassword, final int num) {
		// Downloads one seal's image by ID in the background. An empty URL gives message 15, and a
		// normal reply goes through backData type 2 to message 2.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean flag = FileUtils.isSdCardExist();
				if (flag) {
					Message message = myHandler.obtainMessage();
					String urlSealImg = SqlServlet.getURLSealImg(conUrl, sealId);
					if (UtilsInfo.isNUll(urlSealImg)) {
						message.what = 15;
						myHandler.sendMessage(message);
					} else {
						String result = ConnectionService.getOutputStreamexternal(urlSealImg, null);
						backData(result, 2, certDate, page, zx, zy, pfxCertData, certPassword, false, isFileAlert, num);
					}
				} else {
					Message message = myHandler.obtainMessage();
					message.what = 25;
					myHandler.sendMessage(message);
				}
			}

		}).start();
	}

	/**
	 * Forwards the image XML and all signing inputs as message 2, so setSealImage can finish the
	 * seal on the handler side.
	 */
	private void getSealImageAnalysis(String xmlDoc, byte[] certDate, float page, float zx, float zy, byte[] pfxCertData, String certPassword, int num) {
		Bundle bundle = new Bundle();
		Message message = myHandler.obtainMessage();
		message.what = 2;
		bundle.putString("xmlDoc", xmlDoc);
		bundle.putByteArray("pfxCertData", pfxCertData);
		bundle.putString("certPassword", certPassword);
		bundle.putByteArray("certDate", certDate);
		bundle.putFloat("zx", zx);
		bundle.putFloat("page", page);
		bundle.putFloat("zy", zy);
		bundle.putInt("num", num);
		message.setData(bundle);
		myHandler.sendMessage(message);
	}

	/**
	 * Extracts the image, type, ID and name from the XML, shows the sealing dialog, and starts
	 * sealing with width and height 0.
	 */
	protected void setSealImage(float page, float zx, float zy, byte[] pfxCertData, String certPassword, String xmlDoc, byte[] certDate, int num) {
		SealImag sealImag = Xmlread.sealImgAnalysis(xmlDoc);

		String sealType = sealImag.getSealType();
		String sleadId = sealImag.getSealId();
		String sealName = sealImag.getSealName();
		// A missing or empty seal type defaults to "1". A non-numeric type makes Integer.parseInt
		// throw NumberFormatException.
		if (sealType == null || "".equals(sealType)) {
			sealType = "1";
		}
		int sealTypeInt = Integer.parseInt(sealType);
		byte[] base64Img = null;
		base64Img = sealImag.getSealImg();
		addSealTip();// 盖章提示
		// The seal ID and name from the server are passed on here, unlike in readCertFile, which
		// passes empty strings.
		addSealImgOrgWriterSignImg(page, zx, zy, 0, 0, pfxCertData, certPassword, base64Img, sealTypeInt, num, sleadId, sealName, certDate, ocationMode);
	}

	/**
	 * 关键字印章
	 * 
	 */
	public void addSealFormOcationMode(int iPageIndex, String theKeyword, int offX, int offY, int position, byte[] pfxCertData, String certPassword, byte[] sealImgData, int num, byte[] certDate) {
		// Stores the keyword placement in fields instead of passing it down, because the seal
		// thread in addSealImgOrgWriterSignImg reads it from there.
		this.theKeyword = theKeyword;
		this.offX = offX;
		this.offY = offY;
		this.position = position;
		// Coordinates and size are 0 here; the keyword decides the position. The page index is
		// passed as the page value.
		readCertFile(iPageIndex, 0, 0, 0, 0, pfxCertData, certPassword, sealImgData, num, certDate);
	}

	/**
	 * 盖章提示
	 */
	public void addSealTip() {
		// Replaces m_Dialog with a new progress dialog. A dialog still showing from an earlier
		// step is no longer reachable through setM_Dialog.
		m_Dialog = ProgressDialog.show(activity, activity.getString(R.string.add_Seal_img), activity.getString(R.string.wait), true);
		m_Dialog.setCancelable(true);
	}

	/*
	 * 批量验章提示
	 */
	public void batchValidationTip() {
		// Same pattern as addSealTip, with batch-validation text.
		m_Dialog = ProgressDialog.show(activity, activity.getString(R.string.gain_batchValidation), activity.getString(R.string.wait), true);
		m_Dialog.setCancelable(true);
	}

	/**
	 * 批量验证
	 * 
	 * @param totalpage
	 */
	public void batchValidation(final int totalpage) {
		// Walks pages 0 to totalpage-1, but decodeService is called with 1-based page numbers
		// (iPageIndex + 1). One SIG element is collected per distinct annotVObjID, the result is
		// written as pretty XML, and it is sent as message 40 under "batchValidationXml".
		// Exceptions become message 17.
		new Thread(new Runnable() {
			public void run() {
				try {
					Element root = new Element("SEAL");
					Document doc = new Document(root);
					for (int iPageIndex = 0; iPageIndex < totalpage; iPageIndex++) {
						DecodeService decodeService = documentModel.decodeService;
						// For a document with 3 pages, the pages passed here are 1, 2 and 3.
						ArrayList<Long> docHanldlist = decodeService.findCurPageAllAnnotation(iPageIndex + 1);
						for (int i = 0; i < docHanldlist.size(); i++) {
							long docHanld = docHanldlist.get(i);
							int num = decodeService.getannotVObjID(iPageIndex + 1, docHanld);
							int result = decodeService.isCurAnnotationForSign(iPageIndex + 1, docHanld);
							// Only annotations with these type codes (0, 1, 2, 3, 5, 6 or 9) are
							// checked.
							if (result == 0 || result == 1 || result == 2 || result == 3 || result == 5 || result == 6 || result == 9) {
								List< Element> childs = root.getChildren();
								// Scans the elements already added, so an annotVObjID seen on an
								// earlier page or handle is skipped. Every child has this
								// attribute because each is created below with it.
								Boolean existence = true;
								for (Element child : childs) {
									String s = child.getAttributeValue("annotVObjID");
									if (s.equals("" + num)) {
										existence = false;
										break;
									}
								}
								if (existence) {
									int signaturenum = decodeService.annotID(iPageIndex + 1, docHanld);
									// The result attribute is inverted: a passing verification
									// writes 0 and a failing one writes 1.
									int fal = decodeService.verifUserAnnotationSign(iPageIndex + 1, docHanld) ? 0 : 1;
									SignInfo signInfo = decodeService.findCurPageAnnotation(iPageIndex + 1, docHanld);
									Element el = new Element("SIG");
									el.setAttribute("id", "Signature" + signaturenum);
									el.setAttribute("result", fal + "");
									el.setAttribute("type", signInfo.getFlag() + "");
									el.setAttribute("datetime", signInfo.getSignDate());
									el.setAttribute("annotVObjID", num + "");
									// The validation time is the device clock, not the signing
									// time, which comes from signInfo.
									el.setAttribute("validtime", UtilsInfo.dateToString(getNativeTime(), timeFormat));
									sujectName=signInfo.getCert_subject();
									el.setAttribute("cert_subject", sujectName);
									el.setAttribute("cert_issuer", signInfo.getCert_issuer());
									root.addContent(el);
								}
							}
						}
					}
					// If writing fails, the exception is printed and xmlDoc stays null, so no
					// message 40 is sent.
					Format format = Format.getPrettyFormat();
					XMLOutputter xmlout = new XMLOutputter(format);
					ByteArrayOutputStream by = new ByteArrayOutputStream();
					String xmlDoc = null;
					try {
						xmlout.output(doc, by);
						xmlDoc = by.toString("UTF-8");
						by.close();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (!UtilsInfo.isNUll(xmlDoc)) {
						Message message = myHandler.obtainMessage();
						Bundle bundle = new Bundle();
						message.what = 40;
						bundle.putString("batchValidationXml", xmlDoc);
						message.setData(bundle);
						myHandler.sendMessage(message);
					}
				} catch (MuPdfCoreStatusException e) {
					// Every exception type sends message 17. Unknown exceptions use a generic
					// localised text instead of their message.
					MuPdfException(e.getMessage());
				} catch (MuPdfCoreRuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (RuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (Exception e) {
					MuPdfException(activity.getString(R.string.client_unknown_error));
				}
			}
		}).start();
	}

	/**
	 * 在新线程中按定位方式加章
	 */
	@SuppressLint("SimpleDateFormat")
	public void addSealImgOrgWriterSignImg(final float page, final float zx, final float zy, final int weight, final int height, final byte[] pfxCertData, final String certPassword, final byte[] sealImgData,
			final int sealType, final int num, final String sleadId, final String sealName, final byte[] certDate, final int ocationMode) {
		// Picks the placement by ocationMode: 1 for coordinates, 2 for keyword. Any other value
		// starts a thread that does nothing. The timestamp is always the device clock in
		// milliseconds, and the called methods turn it into seconds.
		Runnable seal = new Runnable() {
			@Override
			public void run() {
				Date newDate = getNativeTime();
				long timeStamp = UtilsInfo.dateToLong(newDate);
				// 1：坐标加章，2：关键字加章
				if (ocationMode == 1) {
					addSealFormCoorAddServiceTime(page, zx, zy, weight, height, pfxCertData, certPassword, sealImgData, sealType, num, sleadId, sealName, certDate, timeStamp);

				} else if (ocationMode == 2) {
					// The keyword path reads theKeyword, offX, offY and position from fields when
					// the thread runs, not when this method is called, and casts page to long.
					addSealFormOcationModeAddServiceTime(theKeyword, "", (long) page, offX, offY, position, weight, height, sealImgData, pfxCertData, certPassword, sealType, num, sleadId, sealName, certDate, timeStamp);
				}
			}
		};
		new Thread(seal).start();
	}

	/**
	 * Uses the server time from the XML when it is present and parses with timeFormat, otherwise
	 * falls back to the device clock. A null seal ID is turned into "". It then dispatches on
	 * ocationMode like addSealImgOrgWriterSignImg.
	 */
	private void getServiceTimeAnalysis(float page, float zx, float zy, int weight, int height, byte[] pfxCertData, String certPassword, byte[] sealImgData, int sealType, int num, String sleadId, String sealName,
			byte[] certDate, String xmlDoc, int ocationMode) {
		String dateTime = Xmlread.getServiceTimeAnalysis(xmlDoc);
		long timeStamp = 0;
		if (UtilsInfo.isNUll(dateTime)) {
			Date newDate = getNativeTime();
			timeStamp = UtilsInfo.dateToLong(newDate);
		} else {
			try {
				timeStamp = UtilsInfo.stringToLong(dateTime, timeFormat);
			} catch (ParseException e) {
				Date newDate = getNativeTime();
				timeStamp = UtilsInfo.dateToLong(newDate);
			}
		}
		String sleadIdCert;
		if (UtilsInfo.isNUll(sleadId)) {
			sleadIdCert = "";
		} else {
			sleadIdCert = sleadId;
		}

		if (ocationMode == 1) {
			addSealFormCoorAddServiceTime(page, zx, zy, weight, height, pfxCertData, certPassword, sealImgData, sealType, num, sleadIdCert, sealName, certDate, timeStamp);

		} else if (ocationMode == 2) {
			addSealFormOcationModeAddServiceTime(theKeyword, "", (long) page, offX, offY, position, weight, height, sealImgData, pfxCertData, certPassword, sealType, num, sleadIdCert, sealName, certDate, timeStamp);
		}
	}

	/**
	 * Current device time as a Date. Every timestamp in this class that does not come from the
	 * server is taken from here.
	 */
	@SuppressLint("SimpleDateFormat")
	private Date getNativeTime() {
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Truncates x and y to int and passes the device time in whole seconds. For example, 5250 ms
	 * becomes 5 s. If decodeService throws, message 17 is sent and "" is returned.
	 */
	public String getAddSealEx(int iPageIndex, byte[] certDate, float x, float y, int sealType, int num, float offX, int sealImgData, int sealImageW) {
		String reS = "";
		try {
			DecodeService decodeService = documentModel.decodeService;
			Date newDate = getNativeTime();
			long timeStamp = UtilsInfo.dateToLong(newDate);
			long time = timeStamp / 1000;
			reS = decodeService.getAddSealEx(iPageIndex, certDate, (int) x, (int) y, sealType, num, time, offX, sealImgData, sealImageW);
		} catch (MuPdfCoreStatusException e) {
			MuPdfException(e.getMessage());
		} catch (MuPdfCoreRuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (RuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (Exception e) {
			MuPdfException(activity.getString(R.string.client_unknown_error));
		}
		return reS;
	}

	/**
	 * Adds signer P7 data to the page. On success it marks isFileAlert "1" and saves through
	 * updataPDFView with num 0; on failure it sends message 17. It returns "" in every case.
	 */
	public String addP7Data(byte[] signerData, int iPageIndex) {
		try {
			DecodeService decodeService = documentModel.decodeService;
			boolean flag = decodeService.addP7Data(signerData, iPageIndex);
			if (flag) {
				isFileAlert = "1";
				updataPDFView(decodeService, 0);
			} else {// 加章失败
				MuPdfException(activity.getString(R.string.sign_failure));
			}
		} catch (MuPdfCoreStatusException e) {
			MuPdfException(e.getMessage());
		} catch (MuPdfCoreRuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (RuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (Exception e) {
			MuPdfException(activity.getString(R.string.client_unknown_error));
		}
		return "";
	}

	/**
	 * 坐标取值加章
	 */
	private void addSealFormCoorAddServiceTime(float page, float zx, float zy, int weight, int height, byte[] pfxCertData, String certPassword, byte[] sealImgData, int sealType, int num, String sleadId, String sealName,
			byte[] certDate, long timeStamp) {
		try {
			DecodeService decodeService = documentModel.decodeService;
			// Coordinates are truncated to int, and the time is sent in seconds. A false result
			// sends message 17 with the sign-failure text.
			boolean flag = decodeService.addSignOrWriteAnnotation((int) page, "", (int) zx, (int) zy, weight, height, sealImgData, sealType, pfxCertData, certPassword, timeStamp / 1000, bilizhi);
			if (flag) {
				addSealWriterLog(flag, certDate, num, sleadId, sealName, decodeService);
			} else {// 加章失败
				MuPdfException(activity.getString(R.string.sign_failure));
			}
		} catch (MuPdfCoreStatusException e) {
			MuPdfException(e.getMessage());
		} catch (MuPdfCoreRuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (RuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (Exception e) {
			MuPdfException(activity.getString(R.string.client_unknown_error));
		}
	}

	/**
	 * Wraps any error text in message 17 under "strException". The text may be null when an
	 * exception has no message.
	 */
	public void MuPdfException(String strException) {
		Message message = myHandler.obtainMessage();
		Bundle bundle = new Bundle();
		message.what = 17;
		bundle.putString("strException", strException);
		message.setData(bundle);
		myHandler.sendMessage(message);
	}

	/**
	 * 关键字加章
	 */
	private void addSealFormOcationModeAddServiceTime(String theKeyword, String endKeyword, long pages, int offX, int offY, int position, int weight, int height, byte[] sealImgData, byte[] pfxCertData, String certPassword,
			int sealType, int num, String sleadId, String sealName, byte[] certDate, long timeStamp) {
		try {
			DecodeService decodeService = documentModel.decodeService;
			// A false result here is reported with the R.string.theKeyword text rather than the
			// general sign-failure text.
			boolean flag = decodeService.addSealFormOcationModeAnnotation(theKeyword, endKeyword, pages, offX, offY, position, weight, height, sealImgData, pfxCertData, certPassword, sealType, timeStamp / 1000l);
			if (flag) {
				addSealWriterLog(flag, certDate, num, sleadId, sealName, decodeService);
			} else {// 加章失败
				MuPdfException(activity.getString(R.string.theKeyword));
			}
		} catch (MuPdfCoreStatusException e) {
			MuPdfException(e.getMessage());
		} catch (MuPdfCoreRuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (RuntimeException e) {
			MuPdfException(e.getMessage());
		} catch (Exception e) {
			MuPdfException(activity.getString(R.string.client_unknown_error));
		}
	}

	/**
	 * Both callers pass flag as true. It saves the PDF only when PFXControl can read an ID from
	 * certDate, otherwise it sends message 18. A false flag would send message 6.
	 */
	private void addSealWriterLog(boolean flag, byte[] certDate, int num, String sleadId, String sealName, DecodeService decodeService) {
		Message message = myHandler.obtainMessage();
		if (flag) {// 加章成功
			PFXControl pfxControl = new PFXControl();
			String certId = pfxControl.getCertId(certDate);
			if (certId != null) {
				isFileAlert = "1";
				updataPDFView(decodeService, num);
			} else {
				message.what = 18;
				myHandler.sendMessage(message);
			}
		} else {
			message.what = 6;
			myHandler.sendMessage(message);
		}
	}

	// 判断网络是否连接
	public boolean isIntent() {
		// Delegates to ConnectionDetector using the application context.
		ConnectionDetector cd = new ConnectionDetector(activity.getApplicationContext());
		return cd.isConnectingToInternet();
	}

	public void updataPDFView(DecodeService decodeService, int num) {
		Message message = myHandler.obtainMessage();
		// Writes the current document back to m_fileName. Success sends message 4 with the file
		// name so the viewer can reload it, and failure sends message 7.
		boolean flag = decodeService.savePDFFile(m_fileName);
		if (flag) {// 更新本地PDF
			Bundle bundle = new Bundle();
			message.what = 4;
			bundle.putString("m_fileName", m_fileName);
			message.setData(bundle);
			myHandler.sendMessage(message);
		} else {
			message.what = 7;
			myHandler.sendMessage(message);
		}
	}

	/**
	 * Reads the Wi-Fi connection info from the system WifiManager and returns whatever MAC string
	 * it reports.
	 */
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Opens SignInfoActivity with the signature details as string extras. The flag is passed as a
	 * String here.
	 */
	public void signInfo(String subjectName, String issuerName, String contactinifo, String signdate, String signreason, String flag) {
		Intent intent = new Intent();
		intent.setClass(activity, SignInfoActivity.class);
		intent.putExtra("subjectName", subjectName);
		intent.putExtra("issuerName", issuerName);
		intent.putExtra("contactInfo", contactinifo);
		intent.putExtra("signDate", signdate);
		intent.putExtra("signReason", signreason);
		intent.putExtra("sealFlag", flag);
		activity.startActivity(intent);
	}
	
	/**
	 * Same as the other overload, plus the "isverifSucceed" boolean extra.
	 */
	public void signInfo(String subjectName, String issuerName, String contactinifo, String signdate, String signreason, String flag,boolean isverifSucceed) {
		Intent intent = new Intent();
		intent.setClass(activity, SignInfoActivity.class);
		intent.putExtra("subjectName", subjectName);
		intent.putExtra("issuerName", issuerName);
		intent.putExtra("contactInfo", contactinifo);
		intent.putExtra("signDate", signdate);
		intent.putExtra("signReason", signreason);
		intent.putExtra("sealFlag", flag);
		intent.putExtra("isverifSucceed", isverifSucceed);
		activity.startActivity(intent);
	}

	/**
	 * Hit-tests a tapped point against every annotation on the page in the background.
	 * Signature-type hits are collected into the shared lists and sent as message 12. No hit sends
	 * nothing, a missing SD card sends message 25, and exceptions send message 17.
	 */
	public void verifOrDelect(final float x, final float y, final int iPageIndex) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean flag = FileUtils.isSdCardExist();
				if (flag) {
					try {
						// Cleared first so that results from an earlier tap do not mix with this
						// one.
						docHanldlist.clear();
						signaturelist.clear();
						DecodeService decodeService = documentModel.decodeService;

						ArrayList<Long> annotationList = decodeService.findCurPageAllAnnotation(iPageIndex);
						for (int i = 0; i < annotationList.size(); i++) {
							long docHanld = annotationList.get(i);
							// 得到所在位置的Rect值
							Rect rect = decodeService.imageRect(iPageIndex, docHanld);
							// 判断坐标是否落在rect值内
							if ((rect.left < x && x < rect.right) && (rect.top < y && y < rect.bottom)) {
								// The bounds are strict. With left 10 and right 50, x = 10 misses
								// and x = 11 hits. Type 3 is not in this set, unlike in
								// batchValidation.
								int result = decodeService.isCurAnnotationForSign(iPageIndex, docHanld);
								if (result == 0 || result == 1 || result == 2 || result == 5 || result == 6 || result == 9) {
									int annotID = decodeService.annotID(iPageIndex, docHanld);
									// Both lists grow together, so index i in one always matches
									// index i in the other.
									docHanldlist.add((int) docHanld);
									signaturelist.add(annotID);
								}
							}
						}
						if (docHanldlist.size() > 0 && signaturelist.size() > 0) {
							Message message = myHandler.obtainMessage();
							Bundle bundle = new Bundle();
							message.what = 12;
							bundle.putInt("page", iPageIndex);
							bundle.putIntegerArrayList("docHanldlist", docHanldlist);
							bundle.putIntegerArrayList("signaturelist", signaturelist);
							message.setData(bundle);
							myHandler.sendMessage(message);
						}
					} catch (MuPdfCoreStatusException e) {
						MuPdfException(e.getMessage());
					} catch (MuPdfCoreRuntimeException e) {
						MuPdfException(e.getMessage());
					} catch (RuntimeException e) {
						MuPdfException(e.getMessage());
					} catch (Exception e) {
						MuPdfException(activity.getString(R.string.client_unknown_error));
					}
				} else {
					Message message = myHandler.obtainMessage();
					message.what = 25;
					myHandler.sendMessage(message);
				}
			}

		}).start();
	}

	/**
	 * Exactly one signature skips the dialog and goes straight to verification. Two or more, or
	 * zero, show a chooser, and with zero it has no items.
	 */
	protected void showSignatureList(final int iPageIndex, final ArrayList<Integer> docHanldlist, final ArrayList<Integer> signatures) {
		int flag = signatures.size();
		if (flag <= 1 && flag > 0) {
			verifOrDelectMenu(docHanldlist.get(0), iPageIndex);
		} else {
			String[] str = new String[signatures.size()];
			for (int i = 0; i < signatures.size(); i++) {
				// Labels join the page and annotation ID; for example, page 3 and ID 7 give
				// "Signature3-7".
				str[i] = "Signature" + iPageIndex + "-" + signatures.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.signature_list));
			builder.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The handle at the tapped index is verified and the dialog closes.
					long dID = docHanldlist.get(which);
					verifOrDelectMenu(dID, iPageIndex);
					dialog.cancel();
				}
			});

			builder.create();
			builder.show();

		}
	}

	/**
	 * Only verifies the signature through verifUserAnnotationSign1.
	 */
	protected void verifOrDelectMenu(final long docHanld, final int iPageIndex) {
		verifUserAnnotationSign1(iPageIndex, docHanld);
	}

	/**
	 * Reads the stored PFX data from the private preferences under "pfxDataBase64" and converts it
	 * with Xmlread.getFromBASE64Byte.
	 */
	private byte[] getPfxDataBase64() {
		mPre = activity.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
		String pfxDataBase64 = mPre.getString("pfxDataBase64", null);
		return Xmlread.getFromBASE64Byte(pfxDataBase64);
	}

	/**
	 * Asks for the certificate password, opens the stored PFX with it, and on success deletes the
	 * annotation using the encoded certificate. Missing PFX data, a wrong password and encoding
	 * failures each show a hint. An empty password closes the dialog without any message.
	 */
	protected void setUserCertPassword(final int iPageIndex, final long docHanld, final int num) {
        final EditText view = new EditText(activity);
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.password_tip)).setView(view).setPositiveButton(
                activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is trimmed, so leading or trailing spaces are not part of
                        // it.
                        String input = view.getText().toString().trim();
                        byte[] pfxData = getPfxDataBase64();
                        if (pfxData == null) {
                            HintMessage.presentation(activity, activity.getString(R.string.cannot_find_cert));
                        } else if(!(input==null||"".equals(input))){
                        	PFXControl pfxControl = new PFXControl();
                        	// A null certificate is taken as a wrong password.
                        	Certificate cert = pfxControl.getCertificate(pfxData, null, input);
                        	if (cert != null) {
                        		try {
                        			byte[] certDate = cert.getEncoded();
                        			delectInkAnnotation(iPageIndex, docHanld, pfxData, input, num, certDate);
                        		} catch (CertificateEncodingException e) {
                        			// 证书解析异常
                        			HintMessage.presentation(activity, activity.getString(R.string.analysis_cert_Exception));
                        		}
                        	} else {
                        		// 证书密码错误
                        		HintMessage.presentation(activity, activity.getString(R.string.password_error));
                        	}
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

	/**
	 * Verifies one signature in the background and sends message 19 with "fal". Details such as
	 * subject, issuer and date are added only when verification passes. Exceptions send message
	 * 17.
	 */
	public void verifUserAnnotationSign1(final int iPageIndex, final long docHanld) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					DecodeService decodeService = documentModel.decodeService;
					boolean flag = decodeService.verifUserAnnotationSign(iPageIndex, docHanld);
					Message message = myHandler.obtainMessage();
					Bundle bundle = new Bundle();
					message.what = 19;
					bundle.putBoolean("fal", flag);
					if (flag) {
						SignInfo signInfo = decodeService.findCurPageAnnotation(iPageIndex, docHanld);
						bundle.putLong("docHanld", docHanld);
						bundle.putString("subjectName", signInfo.getCert_subject());
						bundle.putString("issuerName", signInfo.getCert_issuer());
						bundle.putString("contactInfo", signInfo.getContactInfo());
						bundle.putString("signDate", signInfo.getSignDate());
						bundle.putString("signReason", signInfo.getSignReason());
						bundle.putInt("sealFlag", signInfo.getFlag());
						bundle.putInt("page", iPageIndex);
					}
					message.setData(bundle);
					myHandler.sendMessage(message);
				} catch (MuPdfCoreStatusException e) {
					MuPdfException(e.getMessage());
				} catch (MuPdfCoreRuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (RuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (Exception e) {
					MuPdfException(activity.getString(R.string.client_unknown_error));
				}
			}
		}).start();
	}

	// 文档验证接口
	public void verifUserAnnotationSign(final int iPageIndex, final long docHanld) {
		// Unlike verifUserAnnotationSign1, this checks the SD card first (message 25 when absent)
		// and sends only the boolean, as message 13.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean flag = FileUtils.isSdCardExist();
				if (flag) {
					try {
						DecodeService decodeService = documentModel.decodeService;
						boolean result = decodeService.verifUserAnnotationSign(iPageIndex, docHanld);
						Message message = myHandler.obtainMessage();
						Bundle bundle = new Bundle();
						message.what = 13;
						bundle.putBoolean("fal", result);
						message.setData(bundle);
						myHandler.sendMessage(message);
					} catch (MuPdfCoreStatusException e) {
						MuPdfException(e.getMessage());
					} catch (MuPdfCoreRuntimeException e) {
						MuPdfException(e.getMessage());
					} catch (RuntimeException e) {
						MuPdfException(e.getMessage());
					} catch (Exception e) {
						MuPdfException(activity.getString(R.string.client_unknown_error));
					}
				} else {
					Message message = myHandler.obtainMessage();
					message.what = 25;
					myHandler.sendMessage(message);
				}
			}

		}).start();
	}

	// 读取签名信息接口
	public void readSignInfo(final int iPageIndex, final long docHanld) {
		// Sends the same message 19 details as a passing verification, but without verifying and
		// without the "fal" key.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					SignInfo signInfo = documentModel.decodeService.findCurPageAnnotation(iPageIndex, docHanld);
					Message message = myHandler.obtainMessage();

					Bundle bundle = new Bundle();
					message.what = 19;
					bundle.putLong("docHanld", docHanld);
					bundle.putString("subjectName", signInfo.getCert_subject());
					bundle.putString("issuerName", signInfo.getCert_issuer());
					bundle.putString("contactInfo", signInfo.getContactInfo());
					bundle.putString("signDate", signInfo.getSignDate());
					bundle.putString("signReason", signInfo.getSignReason());
					bundle.putInt("sealFlag", signInfo.getFlag());
					bundle.putInt("page", iPageIndex);
					message.setData(bundle);
					myHandler.sendMessage(message);
				} catch (MuPdfCoreStatusException e) {
					MuPdfException(e.getMessage());
				} catch (MuPdfCoreRuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (RuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (Exception e) {
					MuPdfException(activity.getString(R.string.client_unknown_error));
				}
			}

		}).start();
	}

	/**
	 * Deletes the annotation with the given credentials in the background. It returns the native
	 * count in message 16 together with num and the credentials, so the handler can continue the
	 * delete flow.
	 */
	public void delectInkAnnotation(final int iPageIndex, final long docHanld, final byte[] pfxCertData, final String certPassword, final int num, final byte[] certDate) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				int delectNum;
				try {
					delectNum = documentModel.decodeService.delectInkAnnotation(iPageIndex, docHanld, pfxCertData, certPassword);

					Message message = myHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("delectNum", delectNum);
					bundle.putInt("num", num);
					bundle.putByteArray("pfxCertData", pfxCertData);
					bundle.putByteArray("certDate", certDate);
					bundle.putString("certPassword", certPassword);
					message.what = 16;
					message.setData(bundle);
					myHandler.sendMessage(message);

				} catch (MuPdfCoreStatusException e) {
					MuPdfException(e.getMessage());
				} catch (MuPdfCoreRuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (RuntimeException e) {
					MuPdfException(e.getMessage());
				} catch (Exception e) {
					MuPdfException(activity.getString(R.string.client_unknown_error));
				}
			}
		}).start();
	}

	/**
	 * After a deletion, saves the PDF if PFXControl can read an ID from certDate and marks
	 * isFileAlert "2"; otherwise it sends message 18. The seal ID and name are not part of this
	 * step.
	 */
	public void delectSealOrWriteUpdataPDFView(final int num, final byte[] pfxCertData, final String certPassword, final String sealId, final String sealName, final byte[] certDate) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DecodeService decodeService = documentModel.decodeService;
				PFXControl pfxControl = new PFXControl();
				String certId = pfxControl.getCertId(certDate);
				if (certId != null) {
					isFileAlert = "2";
					updataPDFView(decodeService, num);
				} else {
					Message message = myHandler.obtainMessage();
					message.what = 18;
					myHandler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * "1" after a save following sealing or P7 data, "2" after a save following deletion,
	 * otherwise the value given to the constructor.
	 */
	public String getIsFileAlert() {
		return isFileAlert;
	}

	/**
	 * Dismisses only the dialog held in m_Dialog, and does nothing when none has been shown yet.
	 */
	public void setM_Dialog() {
		if (m_Dialog != null) {
			m_Dialog.dismiss();
		}
	}

	/**
	 * Empties the shared hit-test lists.
	 */
	public void clearArrayList() {
		docHanldlist.clear();
		signaturelist.clear();
	}

}
