/*
 * Shows a form with a PDF path and a certificate path, both prefilled under external storage. On
 * the button click it checks both paths and reads the certificate file's bytes. It then
 * Base64-encodes them and loads a seal image from the classpath. It hands these to
 * JarOpenPDFSignInface: setCertificate first, then pdfSingAPPInface only when that returns true.
 * The outcome comes back through onActivityResult, which shows the returned file path and status
 * in a toast.
 */
package com.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenmevo.ElbeNor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.melrodex.openApp.service.JarOpenPDFSignInface;

public class MainActivity extends Activity implements View.OnClickListener {
	private Button button;
	private EditText editText;
	private EditText editTextCert;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addNotation();
	}
	private void addNotation() {
		setContentView(R.layout.azt_add_notation);
		editText = (EditText)findViewById(R.id.editText);
		editText.setText(Environment.getExternalStorageDirectory() + "/123.pdf");
		editTextCert = (EditText)findViewById(R.id.editTextCert);
		editTextCert.setText(Environment.getExternalStorageDirectory() + "/huada.pfx");
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {
			// 签章文档路径与证书路径
			String pdfPath = editText.getText().toString().trim();
			String certPath = editTextCert.getText().toString().trim();
			// The paths were trimmed above, so a path of only whitespace is rejected here as
			// empty.
			if (pdfPath.equals("")) {
				presentation(this, "签章文档路径不能为空");
				return;
			}
			if (certPath.equals("")) {
				presentation(this, "证书路径不能为空");
				return;
			}

			// 读取本地证书文件
			byte[] cer = "".getBytes();
			// A missing or unreadable file makes getCertDate show its own toast and return null.
			// Any other exception becomes an empty array, so the single check below covers both
			// cases.
			try {
				cer = getCertDate(certPath);
			} catch (Exception e) {
				cer = "".getBytes();
			}
			if (null == cer || cer.length == 0) {
				presentation(this, "证书获取错误");
				return;
			}
			// The certificate goes to the signing library twice: Base64 text for setCertificate
			// and raw bytes for pdfSingAPPInface.
			String certString = Base.getFromBASE64StringEncode(cer);			
			// The leading slash makes getResourceAsStream resolve from the classpath root rather
			// than relative to com/example.
			byte[] desByte = InputStreamToByte("/assets/123.bmp");
			if (null == desByte) {
				presentation(this, "无法找到印章图片");
				return;
			}
			JarOpenPDFSignInface jar = new JarOpenPDFSignInface(MainActivity.this);
			boolean res = jar.setCertificate(certString);
			// If setCertificate returns false, the click ends with no message.
			if (res)
				jar.pdfSingAPPInface(pdfPath, cer, desByte);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 is handled. In that case data and its extras must be present, or the
		// getString calls throw.
		if (resultCode == 1) {
			String PdfFilePath = data.getExtras().getString("PdfFilePath");
			String signStatus = data.getExtras().getString("signStatus");
			presentation(this, "-1 打开文档失败 1签章成功   2撤章成功 3打开文档成功   默认 为 3   \n文件路径::"
					+ PdfFilePath + ",签章状态::" + signStatus);
		}
	}

	/**
	 * Copies a classpath resource into memory one byte at a time. The result is null when the
	 * resource is missing, and also on an IOException, because b is set only after the loop
	 * completes.
	 */
	private byte[] InputStreamToByte(String outPath) {
		InputStream inputStream = this.getClass().getResourceAsStream(outPath);
		if (inputStream == null) {
			return null;
		}
		byte[] b = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;
		try {
			while ((i = inputStream.read()) != -1) {
				baos.write(i);
			}
			b = baos.toByteArray();
			baos.close();
		} catch (IOException e) {

		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return b;
	}

	/**
	 * Delegates to getBmpDate, which reads whatever file the path names.
	 */
	private byte[] getCertDate(String certPtah) {
		byte[] desByte = getBmpDate(certPtah);
		return desByte;
	}

	private byte[] getBmpDate(String bmpPath) {
		byte[] bmpBufferBYtes = null;
		File bmpFile;
		FileInputStream fileInputStream = null;
		bmpFile = new File(bmpPath);
		try {
			fileInputStream = new FileInputStream(bmpFile);
			// The buffer is sized from File.length() cast to int. A zero-length file yields an
			// empty array, which onClick reports as "证书获取错误".
			bmpBufferBYtes = new byte[(int) bmpFile.length()];
			fileInputStream.read(bmpBufferBYtes);

		} catch (FileNotFoundException e) {
			// bmpBufferBYtes stays null here. A missing certificate therefore shows this toast
			// followed by the certificate-error toast from onClick.
			Toast.makeText(this, "文件没有找到", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, "IO异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException e) {
			}
		}
		return bmpBufferBYtes;
	}

	// 自定义弹出提示框
		public static void presentation(Context context, String str) {
			Toast toast = Toast
					.makeText(context, str, Toast.LENGTH_LONG);
			// Centers the long toast on the screen instead of using the default position.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
}
