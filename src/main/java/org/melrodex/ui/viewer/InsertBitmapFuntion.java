/*
 * Places seal and handwriting images into the open PDF through the document model's DecodeService,
 * and finds, verifies, reads and removes signature annotations already on a page. Each slow step
 * runs on its own background thread, and results return to the activity as Handler messages whose
 * what codes it must handle, such as 4 for saved, 7 for a failed save, 17 for an error text and 25
 * for no SD card. An add first tries to get a time from the server when online, falling back to
 * the device clock, and then places the image either at coordinates (ocationMode 1) or by keyword
 * (ocationMode 2). The isFileAlert field records what the last add or delete did, and the activity
 * reads it back through getIsFileAlert.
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

import com.fenmevo.ElbeNor.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.melrodex.core.DecodeService;
import org.melrodex.core.models.DocumentModel;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfCoreRuntimeException;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfCoreStatusException;
import org.melrodex.pdfdroid.analysis.FileUtils;
import org.melrodex.pdfdroid.analysis.PFXControl;
import org.melrodex.pdfdroid.analysis.UtilsInfo;
import org.melrodex.pdfdroid.analysis.Xmlread;
import org.melrodex.pdfdroid.servert.ConnectionDetector;
import org.melrodex.pdfdroid.servert.ConnectionService;
import org.melrodex.pdfdroid.sql.SqlServlet;

public class InsertBitmapFuntion {
	
	private String docId;
	
	 SharedPreferences mPre =null; 
     private static String  DATASTORAGE_Preference_FILE_NAME = "preferenceTest";//名称
	private String  isSystemOutputOrInput = "1";
	private final int weigth = 0;
	private final int height = 0;
	private final String  timeFormat = "yyyy-MM-dd HH:mm:ss";
	private ProgressDialog m_Dialog;
	private Context activity;
	/**
	 * Starts as the value passed to the constructor, becomes "1" once the decoder accepts an added
	 * image and "2" once a delete flow finds a certificate id.
	 */
	private String isFileAlert = "3";
	private String loginname;
	private String conUrl;
	private String userId;
	private String module;
	private final String login = "1";
	private String m_fileName;
	private Handler myHandler;
	DocumentModel documentModel;
	/**
	 * 1 places images by page coordinates and 2 by keyword search; any other value adds nothing
	 * once the time has been resolved.
	 */
	private int ocationMode;
	/**
	 * Menu indexes match the which values in verifOrDelectMenu: 0 verifies, 1 shows signature info
	 * and 2 only closes the menu.
	 */
	private final String[] arrSealMenu = { "验证签名", "查看签名", "退出菜单" };
	int numCert;
	/**
	 * theKeyword, offX, offY and position are set by addSealFormOcationMode before the worker
	 * thread starts, and the thread reads them from these fields rather than from its arguments.
	 */
	String theKeyword="";
	int offX=0;
	int offY=0;
	int position=0;
	
	public InsertBitmapFuntion(ViewerActivity activity, Handler myHandler, String m_fileName,int ocationMode,String conUrl,String loginname,String userId,String isFileAlert, DocumentModel documentModel) {
		this.activity=activity;
		this.myHandler=myHandler;
		this.m_fileName=m_fileName;
		this.ocationMode=ocationMode;
		this.conUrl=conUrl;
		this.loginname=loginname;
		this.userId=userId;
		this.isFileAlert=isFileAlert;
		this.documentModel = documentModel;
	}
	
	/**
	 * Same as the other constructor, but also sets module, which the other one leaves null.
	 */
	public InsertBitmapFuntion(ViewerActivity activity, Handler myHandler, String m_fileName,int ocationMode,String conUrl,String loginname,String userId,String isFileAlert, DocumentModel documentModel,String module) {
		this.activity=activity;
		this.myHandler=myHandler;
		this.m_fileName=m_fileName;
		this.ocationMode=ocationMode;
		this.conUrl=conUrl;
		this.loginname=loginname;
		this.userId=userId;
		this.isFileAlert=isFileAlert;
		this.documentModel = documentModel;
		this.module = module;
	}

	
	public String getLoginname() {
		return loginname;
	}


	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}


	public String getConUrl() {
		return conUrl;
	}


	public void setConUrl(String conUrl) {
		this.conUrl = conUrl;
	}


	public String getUserId() {
		return userId;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	public String getModule() {
		return module;
	}


	public void setModule(String module) {
		this.module = module;
	}


	public void setDocumentModel(DocumentModel documentModel) {
		this.documentModel = documentModel;
	}

	/**
	 * The int arguments widen to float here and are truncated back to int before they reach the
	 * decoder.
	 */
	public void addSealCoorFormBusiness(final int page,final int zx,final int zy,final int weigth,final int height,final byte[] bytes,final int type){
			readCertFile(page, zx, zy, weigth, height, bytes, type);
	}

	
	public void addSealCoorFormSignSystem(final int page,final int zx,final int zy,final int weigth,final int height,final byte[] bytes,final int type){
	       readCertFile(page, zx, zy, weigth, height, bytes, type);
	}
	
	/**
	 * The type picks the signType passed on, and the type itself travels as num: types 1 and 2
	 * give 0 and need non-null bytes, 3 and 6 give 5, 5 gives 6, and 4 or any other value does
	 * nothing. For example, type 5 calls addSealImgOrgWriterSignImg with signType 6 and num 5. The
	 * progress dialog is shown on the caller's thread, so this must run on the UI thread.
	 */
	private void readCertFile(final float page, final float zx, final float zy,
			final float weigth, final float height, final byte[] bytes,
			final int type) {
		if ((type == 1 || type == 2)) {
			if (bytes != null) {
				addSealTip();
				addSealImgOrgWriterSignImg(page, zx, zy, (int) weigth,
						(int) height, bytes, 0, type, "", "", ocationMode);
			}
			
		} else if (type == 3) {
			addSealTip();
			addSealImgOrgWriterSignImg(page, zx, zy, (int) weigth,
					(int) height, bytes, 5, type, "", "", ocationMode);
			
		} else if (type == 4) {
			// type 4 adds nothing
		} else if (type == 5) {
			addSealTip();
			addSealImgOrgWriterSignImg(page, zx, zy, (int) weigth,
					(int) height, bytes, 6, type, "", "", ocationMode);

		} else if (type == 6) {
			addSealTip();
			addSealImgOrgWriterSignImg(page, zx, zy, (int) weigth,
					(int) height, bytes, 5, type, "", "", ocationMode);

		}

	
	}

	/**
	 * Coordinates, width and height go on as 0, so the decoder places the image from the keyword,
	 * offsets and position alone; page is later cast to long for the keyword call.
	 */
	public void addSealFormOcationMode(final int page,String theKeyword, int offX, int offY, int position,final byte[] bytes,final int type){
		this.theKeyword=theKeyword;
		this.offX=offX;
		this.offY=offY;
		this.position=position;
		readCertFile(page, 0.0f, 0.0f, 0.0f, 0.0f, bytes, type);
	}
	
	/**
	 * Each call replaces m_Dialog, so setM_Dialog can only dismiss the most recent dialog.
	 */
	private void addSealTip(){
		m_Dialog = ProgressDialog.show(activity,
				activity.getString(R.string.add_Seal_img), activity.getString(R.string.wait), true);
		m_Dialog.setCancelable(true);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void addSealImgOrgWriterSignImg(final float page,final float zx,final float zy, final int weigth , final int height ,final byte[] bytes, final int signType
		, final int num , final String sealId,final String sealName, final int ocationMode){
		
			// The network time lookup and the PDF edit run off the UI thread; everything the
			// activity needs is sent back through myHandler.
			new Thread(new Runnable(){
				public void run() {
					if (isIntent()) {
						Message msg = myHandler.obtainMessage();

						// An empty service URL sends 15. The reply "1" sends 9, "4" sends 24 and
						// "TIMEOUT" sends 3. Any other non-null reply goes on to placement, and a
						// null reply sends no message at all.
						String timeNativeStrUrl = SqlServlet.getURLServiceTime(conUrl);
						if (UtilsInfo.isNUll(timeNativeStrUrl)) {
							msg.what = 15;
							myHandler.sendMessage(msg);
						} else {
							String strTime = ConnectionService.getOutputStreamexternal( timeNativeStrUrl,null);
	
							if ("1".equals(strTime)) {
								msg.what = 9;
								myHandler.sendMessage(msg);
							} else if ("4".equals(strTime)) {
								msg.what = 24;
								myHandler.sendMessage(msg);
							} else if ("TIMEOUT".equals(strTime)) {
								msg.what = 3;
								myHandler.sendMessage(msg);
							} else if (strTime != null && !"1".equals(strTime) && !"4".equals(strTime)&& !"TIMEOUT".equals(strTime)) {
								getServiceTimeAnalysis(page, zx, 
										zy, weigth, height,
										bytes, signType, num, sealId,
										sealName, strTime,ocationMode);
							}
						}
					} else {
						// Offline, the device clock supplies the time and the request is routed by
						// ocationMode directly.
						long time = UtilsInfo.dateToLong(getNativeTime());
						if (ocationMode == 1) {
							addSealFormCoorAddServiceTime(page, zx, zy, weigth, height, bytes, signType, num, sealId, sealName, time);
						} else if (ocationMode == 2) {
							addSealFormOcationModeAddServiceTime(theKeyword, "", (long) page, offX, offY, position, weigth, height, bytes, signType, num, sealId, sealName, time);
						}
					}
				}
		   }).start();
		   
	}
	
	
	private void getServiceTimeAnalysis(float page, float zx, float zy,
			int weigth, int height, byte[] bytes, int signType, int num,
			String sealId, String sealName, String strTime,int ocationMode) {
		long time;
		// The server reply is parsed with the yyyy-MM-dd HH:mm:ss pattern. An empty result or a
		// ParseException falls back to the device clock, so placement goes ahead either way.
		String dateTime = Xmlread.getServiceTimeAnalysis(strTime);
		if (UtilsInfo.isNUll(dateTime)) {
			time = UtilsInfo.dateToLong(getNativeTime());
		} else {
			try {
				time = UtilsInfo.stringToLong(dateTime, timeFormat);
				
			} catch (ParseException e) {
				time = UtilsInfo.dateToLong(getNativeTime());
			}

		}

		// A null or empty seal id is normalised to "".
		if (UtilsInfo.isNUll(sealId)) {
			sealId = "";
		}

		if (ocationMode == 1) {
			addSealFormCoorAddServiceTime(page, zx, zy, weigth, height, bytes,
					signType, num, sealId, sealName, time);
		} else if (ocationMode == 2) {
			addSealFormOcationModeAddServiceTime(theKeyword, "", (long) page, offX, offY, position, weigth, height, bytes, signType, num, sealId, sealName, time);
		}
	}


	@SuppressLint("SimpleDateFormat")
	private Date getNativeTime() {
		return new Date(System.currentTimeMillis());
	}


	/**
	 * Coordinates are truncated to int. The file is saved only when the decoder reports success; a
	 * false result sends code 17.
	 */
	private void addSealFormCoorAddServiceTime(float page, float zx, float zy,
			int weigth, int height, byte[] bytes, int signType, int type,
			String sealId, String sealName, long time) {
		try {
			DecodeService decodeService = documentModel.decodeService;
			// Float arguments are truncated, so page 2.7f and zx 10.9f reach the decoder as 2 and
			// 10.
			boolean state = decodeService.addSignOrWriteAnnotation((int) page, (int) zx, (int) zy, weigth, height, bytes);
			if (state) {
				// The flag is set before the save, so it stays "1" even when updataPDFView then
				// reports code 7.
				isFileAlert = "1";
				updataPDFView(decodeService, type);
			} else {
				MuPdfException(activity.getString(R.string.sign_failure));
			}
		} catch (MuPdfCoreStatusException ex) {
			MuPdfException(ex.getMessage());
		} catch (MuPdfCoreRuntimeException ex) {
			MuPdfException(ex.getMessage());
		} catch (RuntimeException ex) {
			MuPdfException(ex.getMessage());
		} catch (Exception ex) {
			MuPdfException(
					activity.getString(R.string.client_unknown_error));
		}

	}

	/**
	 * Sends code 17 with the text under "strException"; worker threads call it too, because a
	 * Handler message can be sent from any thread.
	 */
	public void MuPdfException(String message) {
		Message msg = myHandler.obtainMessage();
		Bundle data = new Bundle();
		msg.what = 17;
		data.putString("strException", message);
		msg.setData(data);
		myHandler.sendMessage(msg);
	}

	/**
	 * Callers here always pass "" for swfStr. A false result sends 17 with the keyword-related
	 * string resource instead of the signing-failure text.
	 */
	private void addSealFormOcationModeAddServiceTime(String theKeyword, String swfStr, 
			long page,int offX, int offY, int position, int weigth, int height, byte[] bytes, int signType,
			int type, String sealId, String sealName, long time) {
		try {
			DecodeService decodeService = documentModel.decodeService;
			boolean state = decodeService.addSealFormOcationModeAddImage(theKeyword, swfStr, page, offX, offY, position, weigth, height, bytes);
	
			if (state) {
				isFileAlert = "1";
				updataPDFView(decodeService, type);
			} else {
				MuPdfException(activity.getString(R.string.theKeyword));
			}
		} catch (MuPdfCoreStatusException ex) {
			MuPdfException(ex.getMessage());
		} catch (MuPdfCoreRuntimeException ex) {
			MuPdfException(ex.getMessage());
		} catch (RuntimeException ex) {
			MuPdfException(ex.getMessage());
		} catch (Exception ex) {
			MuPdfException(
					activity.getString(R.string.client_unknown_error));
		}

	}
	
	/**
	 * A new detector is built on every call, from the application context rather than the
	 * activity.
	 */
	public boolean isIntent() {
		ConnectionDetector cd = new ConnectionDetector(activity.getApplicationContext());
		return cd.isConnectingToInternet();

	}

	/**
	 * Saves to the same m_fileName path the activity opened. Success sends 4 with the file name
	 * under "m_fileName", and failure sends 7.
	 */
	public void updataPDFView(DecodeService decodeService, int num) {
		Message msg = myHandler.obtainMessage();

		boolean state = decodeService.savePDFFile(m_fileName);
		if (state) {
			Bundle data = new Bundle();
			msg.what = 4;
			data.putString("m_fileName", m_fileName);
			msg.setData(data);
			myHandler.sendMessage(msg);
		} else {
			msg.what = 7;
			myHandler.sendMessage(msg);
		}
	}

	
	//获取本地的MAC地址
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	
	/**
	 * All six values travel as String extras, including sealFlag, whereas readSignInfo sends the
	 * flag as an int.
	 */
	public void signInfo(String subjectName, String issuerName,String contactInfo,String signDate,String signReason,String sealFlag){
		Intent i = new Intent();
		i.setClass(activity, SignInfoActivity.class);
		i.putExtra("subjectName", subjectName);
		i.putExtra("issuerName", issuerName);
		i.putExtra("contactInfo", contactInfo);
		i.putExtra("signDate", signDate);
		i.putExtra("signReason", signReason);
		i.putExtra("sealFlag", sealFlag);

		activity.startActivity(i);
	}

	/**
	 * Hit test on the page's annotations: the edges use strict comparisons, so a tap exactly on a
	 * border misses. The first containing annotation whose state is 0, 1, 2, 5 or 6 sends 12 with
	 * its handle and page and ends the loop. A containing annotation with any other state sends 17
	 * and the loop goes on, so one tap can send several 17 messages, or none if nothing contains
	 * the point.
	 */
	public void verifOrDelect(final float zx, final float zy, final int page) {
		new Thread(new Runnable() {
			public void run() {
				if (FileUtils.isSdCardExist()) {
					try { 
						DecodeService decodeService = documentModel.decodeService;
						ArrayList<Long> annotList = decodeService.findCurPageAllAnnotation(page);
						for (int i = 0; i < annotList.size(); i++) {
							long docHanld = annotList.get(i);
							Rect rt = decodeService.imageRect(page, docHanld);
							if ((zx > rt.left && zx < rt.right)
									&& (zy > rt.top && zy < rt.bottom)) {
								int state = decodeService.isCurAnnotationForSign(page, docHanld);
								if (state == 0 || state == 1 || state == 2 || state == 5|| state == 6) {
									Message msg = myHandler.obtainMessage();
									Bundle data = new Bundle();
									msg.what = 12;
									data.putLong("docHanld", docHanld);
									data.putInt("page", page);
									msg.setData(data);
									myHandler.sendMessage(msg);
									return;
								}
								MuPdfException(activity.getString(R.string.is_sign_status));
							}
						}
					} catch (MuPdfCoreStatusException ex) {
						MuPdfException(ex.getMessage());
					} catch (MuPdfCoreRuntimeException ex) {
						MuPdfException(ex.getMessage());
					} catch (RuntimeException ex) {
						MuPdfException(ex.getMessage());
					} catch (Exception ex) {
						MuPdfException(activity
								.getString(R.string.client_unknown_error));
					}
				} else {
					Message msg = myHandler.obtainMessage();
					msg.what = 25;
					myHandler.sendMessage(msg);
				}

			}

		}).start();
	}

	/**
	 * Each chosen action starts its own worker thread, and the dialog is cancelled right after it
	 * is started.
	 */
	protected void verifOrDelectMenu(final long docHanld, final int page) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.menu));
		builder.setSingleChoiceItems(arrSealMenu, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							verifUserAnnotationSign(page, docHanld);
							dialog.cancel();
						} else if (which == 1) {
							readSignInfo(page, docHanld);
							dialog.cancel();
						} else if (which == 2) {
							dialog.cancel();
						} else if (which == 3) {
							dialog.cancel();
						}
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * Sends 13 with the verification result under "fal", or 17 if the decoder throws; 25 when
	 * there is no SD card.
	 */
	public void verifUserAnnotationSign(final int page, final long docHanld) {
		new Thread(new Runnable() {
			public void run() {
				if (FileUtils.isSdCardExist()) {

					try {
						DecodeService decodeService = documentModel.decodeService;
						boolean fal = decodeService.verifUserAnnotationSign(page, docHanld);

						Message msg = myHandler.obtainMessage();
						Bundle data = new Bundle();
						msg.what = 13;
						data.putBoolean("fal", fal);
						msg.setData(data);
						myHandler.sendMessage(msg);
					} catch (MuPdfCoreStatusException ex) {
						MuPdfException(ex.getMessage());
					} catch (MuPdfCoreRuntimeException ex) {
						MuPdfException(ex.getMessage());
					} catch (RuntimeException ex) {
						MuPdfException(ex.getMessage());
					} catch (Exception ex) {
						MuPdfException(activity
								.getString(R.string.client_unknown_error));
					}
				} else {

					Message msg = myHandler.obtainMessage();
					msg.what = 25;
					myHandler.sendMessage(msg);
				}

			}

		}).start();
	}

	/**
	 * There is no SD card check here. A decoder exception, or a missing SignInfo or flag, sends 17.
	 */
	public void readSignInfo(final int page, final long docHanld) {
		// Sends 19 with the certificate subject and issuer, contact, date, reason, flag, handle
		// and page. The Integer flag is unboxed for putInt.
		new Thread(new Runnable() {
			public void run() {
				try {
					DecodeService decodeService = documentModel.decodeService;
					SignInfo signInfo = decodeService.findCurPageAnnotation(page, docHanld);
					Message msg = myHandler.obtainMessage();
					Bundle data = new Bundle();
					msg.what = 19;
					data.putLong("docHanld", docHanld);
					data.putString("subjectName", signInfo.getCert_subject());
					data.putString("issuerName", signInfo.getCert_issuer());
					data.putString("contactInfo",signInfo.getContactInfo());
					data.putString("signDate", signInfo.getSignDate());
					data.putString("signReason", signInfo.getSignReason());
					data.putInt("sealFlag", signInfo.getFlag());
					data.putInt("page", page);
					msg.setData(data);
					myHandler.sendMessage(msg);
				} catch (RuntimeException ex) {
					MuPdfException(ex.getMessage());
				}
			}

		}).start();

	}

	/**
	 * Sends 16 with the decoder's count under "delectNum" and the caller's num, certificate data
	 * and password echoed back, so whoever handles the message has all of them.
	 */
	public void delectInkAnnotation(final int page, final long docHanld,
			final byte[] pfxCertData, final String certPassword, final int num,
			final byte[] certDate) {
		new Thread(new Runnable() {
			public void run() {
				if (FileUtils.isSdCardExist()) {
					try {
						DecodeService decodeService = documentModel.decodeService;
						int delectNum = decodeService.delectInkAnnotation(page, docHanld,pfxCertData, certPassword);
						Message msg = myHandler.obtainMessage();
						Bundle data = new Bundle();
						data.putInt("delectNum", delectNum);
						data.putInt("num", num);
						data.putByteArray("pfxCertData", pfxCertData);
						data.putByteArray("certDate", certDate);
						data.putString("certPassword", certPassword);
						msg.what = 16;
						msg.setData(data);
						myHandler.sendMessage(msg);
					} catch (MuPdfCoreStatusException ex) {
						MuPdfException(ex.getMessage());
					} catch (MuPdfCoreRuntimeException ex) {
						MuPdfException(ex.getMessage());
					} catch (RuntimeException ex) {
						MuPdfException(ex.getMessage());
					} catch (Exception ex) {
						MuPdfException(activity
								.getString(R.string.client_unknown_error));
					}
				} else {
					Message msg = myHandler.obtainMessage();
					msg.what = 25;
					myHandler.sendMessage(msg);
				}
			}
		}).start();

	}

	/**
	 * The certificate id comes from certDate; null sends 18 and nothing is saved. Otherwise
	 * isFileAlert becomes "2". When offline, 21 is sent first, and the file is then saved in both
	 * cases, which sends 4 or 7.
	 */
	public void delectSealOrWriteUpdataPDFView(final int num,final byte[] pfxCertData,final String certPassword,final String sealId,final String sealName,final byte[] certDate) {
		new Thread(new Runnable() {
			public void run() {
				DecodeService decodeService = documentModel.decodeService;
				PFXControl pfxControl = new PFXControl();
				String certId = pfxControl.getCertId(certDate);
				if (certId != null) {
					isFileAlert = "2";
					if (!isIntent()) {

						Message msg = myHandler.obtainMessage();
						msg.what = 21;
						myHandler.sendMessage(msg);
					}
					updataPDFView(decodeService, num);
				} else {
					Message msg = myHandler.obtainMessage();
					msg.what = 18;
					myHandler.sendMessage(msg);
				}
				
			}

		}).start();
	}

	/**
	 * Written on worker threads and read here with no synchronization, so its value depends on
	 * timing.
	 */
	public String getIsFileAlert() {
		return isFileAlert;
	}

	/**
	 * Does nothing if no add has shown a dialog yet.
	 */
	public void setM_Dialog() {
		if (m_Dialog != null) {
			m_Dialog.dismiss();
		}
	}

	
	
}
