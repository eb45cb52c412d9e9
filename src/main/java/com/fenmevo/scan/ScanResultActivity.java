/*
 * Displays the text decoded from a scan, handed in as the "result" extra. onCreate picks a format
 * by the wrapper tags: text inside <Azt> is encrypted and goes through AES.jiemi, text inside
 * <Segment> is a '^'-separated record, and anything else is shown as is. setSegment shows a record
 * of at least 13 fields in the PDF417 layout and otherwise falls back to the plain view. scanerror
 * resets the screen to the plain layout with a failure message. Two layouts share the screen, and
 * every path leaves exactly one of them visible.
 */
package com.fenmevo.scan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import org.melrodex.pdfdroid.analysis.AES;

public class ScanResultActivity extends Activity implements View.OnClickListener {
	private LinearLayout infoLin;
	private TextView infoTv;
	private TextView scanResult;
	private TextView cuText;
	private TextView NotSegmentcuText;
	private TextView CreateUnit;
	private TextView NotSegmentCreateUnit;
	private TextView TheFileHeader;
	private TextView Units;
	private TextView PracticeOrTitle;
	private TextView LordSendUnit;
	private TextView Classified;
	private TextView ProductionDate;
	private TextView CodeVersion;
	private TextView ApprovalDocumentOrIssue;
	private TextView CodeNumber;
	private TextView UrgencyDegree;
	private TextView DateWritten;
	private TextView ReleaseLevel;
	private TextView ProductionUnit;

	private TextView ConfidentialityPeriod;
	private TextView CustomFields;
	private LinearLayout pdf417Layout;
	private LinearLayout otherLayout;

	private RelativeLayout button_back;
	private TextView title;
	private TextView rightfunction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanresult);
		title = (TextView) findViewById(R.id.title);
		title.setText("扫描结果");

		button_back = (RelativeLayout) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		rightfunction = (TextView) findViewById(R.id.rightfunction);
		rightfunction.setOnClickListener(this);
		cuText = (TextView) findViewById(R.id.cuText);
		NotSegmentcuText = (TextView) findViewById(R.id.NotSegmentcuText);
		infoLin = (LinearLayout) findViewById(R.id.scan_result_lin);
		infoTv = (TextView) findViewById(R.id.scan_result_info);
		otherLayout = (LinearLayout) findViewById(R.id.otherLayout);
		pdf417Layout = (LinearLayout) findViewById(R.id.pdf417Layout);
		// The plain layout is the default; only setSegment switches to the PDF417 layout.
		otherLayout.setVisibility(LinearLayout.VISIBLE);
		pdf417Layout.setVisibility(LinearLayout.GONE);
		scanResult = (TextView) findViewById(R.id.scanResult);
		CreateUnit = (TextView) findViewById(R.id.CreateUnit);
		NotSegmentCreateUnit = (TextView) findViewById(R.id.NotSegmentCreateUnit);
		CodeVersion = (TextView) findViewById(R.id.CodeVersion);
		CodeNumber = (TextView) findViewById(R.id.CodeNumber);
		Units = (TextView) findViewById(R.id.Units);
		PracticeOrTitle = (TextView) findViewById(R.id.PracticeOrTitle);
		ApprovalDocumentOrIssue = (TextView) findViewById(R.id.ApprovalDocumentOrIssue);
		LordSendUnit = (TextView) findViewById(R.id.LordSendUnit);
		TheFileHeader = (TextView) findViewById(R.id.TheFileHeader);
		Classified = (TextView) findViewById(R.id.Classified);
		ConfidentialityPeriod = (TextView) findViewById(R.id.ConfidentialityPeriod);
		UrgencyDegree = (TextView) findViewById(R.id.UrgencyDegree);
		DateWritten = (TextView) findViewById(R.id.DateWritten);
		ReleaseLevel = (TextView) findViewById(R.id.ReleaseLevel);
		ProductionUnit = (TextView) findViewById(R.id.ProductionUnit);
		ProductionDate = (TextView) findViewById(R.id.ProductionDate);
		CustomFields = (TextView) findViewById(R.id.CustomFields);
		Bundle extras = getIntent().getExtras();
		String result = extras.getString("result");
		// Encrypted payloads: the <Azt> wrapper, an optional <Segment> wrapper and an optional
		// <Ur> prefix decide which parts are decrypted and where they are shown.
		if (result.startsWith("<Azt>") && result.endsWith("</Azt>")) {
			try {
				if (result.startsWith("<Azt><Segment>")
						&& result.endsWith("</Segment></Azt>")) {
					// String.replace strips every occurrence of the tags, not only the outer pair.
					String code = result.replace("<Azt><Segment>", "")
							.replace("</Segment></Azt>", "");
					// With a <Ur>unit</Ur> prefix, splitting on </Ur> puts the encrypted unit at
					// index 0 and the encrypted record at index 1. Example: "<Ur>U</Ur>S" gives
					// ["<Ur>U", "S"], while "<Ur>U</Ur>" gives one element, so index 1 throws and
					// the catch shows the failure message.
					if (code.startsWith("<Ur>") && code.indexOf("</Ur>") > 0) {
						String segment = code.split("</Ur>")[1];
						String segment_ = AES.jiemi(segment);
						// A null from AES.jiemi is treated as a failed decryption.
						if (segment_ == null) {
							scanerror();
						} else {
							// The record is laid out before the unit is decrypted. If the unit
							// then fails, scanerror hides the PDF417 layout again.
							setSegment(segment_);
							String amountunit = code.split("</Ur>")[0].replace(
									"<Ur>", "");
							String amountunit_ = AES.jiemi(amountunit);
							if (amountunit_ == null) {
								scanerror();
							} else {
								cuText.setVisibility(LinearLayout.VISIBLE);
								CreateUnit.setVisibility(LinearLayout.VISIBLE);
								CreateUnit.setText(amountunit_);
							}
						}
					} else {
						String segment = AES.jiemi(code);
						if (segment == null) {
							scanerror();
						} else {
							setSegment(segment);
						}
					}
				} else {
					// Without <Segment> the decrypted text is shown as plain text rather than as a
					// record.
					String code = result.replace("<Azt>", "").replace("</Azt>",
							"");
					if (code.startsWith("<Ur>") && code.indexOf("</Ur>") > 0) {
						String segment_ = AES
								.jiemi(code.split("</Ur>")[1]);
						if (segment_ == null) {
							scanerror();
						} else {
							scanResult.setText(segment_);
							String amountunit_ = AES
									.jiemi(code.split("</Ur>")[0].replace(
											"<Ur>", ""));
							if (amountunit_ == null) {
								scanerror();
							} else {
								NotSegmentcuText
										.setVisibility(LinearLayout.VISIBLE);
								NotSegmentCreateUnit
										.setVisibility(LinearLayout.VISIBLE);
								NotSegmentCreateUnit.setText(amountunit_);
								// When a unit is present, the text moves from scanResult to the
								// info panel next to the unit.
								scanResult.setVisibility(TextView.INVISIBLE);
								infoLin.setVisibility(LinearLayout.VISIBLE);
								infoTv.setText(segment_);
							}
						}
					} else {
						String segment = AES
								.jiemi(code);
						if (segment == null) {
							scanerror();
						} else {
							scanResult.setText(segment);
						}
					}
				}
			} catch (Exception e) {
				// Any runtime failure while splitting or decrypting, such as the missing index
				// above, ends on the failure screen.
				scanerror();
			}
		} else if ((result.startsWith("<Segment>"))
				&& result.endsWith("</Segment>")) {
			// Unencrypted records skip decryption and go straight to setSegment.
			String segment = result.replace("<Segment>", "").replace(
					"</Segment>", "");
			setSegment(segment);
		} else {
			// Text in neither format is shown unchanged.
			scanResult.setText(result);
		}

	}

	/**
	 * Restores the plain layout and hides the unit and info views, so no partial data from earlier
	 * steps stays visible.
	 */
	public void scanerror() {
		otherLayout.setVisibility(LinearLayout.VISIBLE);
		pdf417Layout.setVisibility(LinearLayout.GONE);
		NotSegmentcuText.setVisibility(LinearLayout.GONE);
		NotSegmentCreateUnit.setVisibility(LinearLayout.GONE);
		infoLin.setVisibility(LinearLayout.GONE);
		scanResult.setText("扫描失败");
	}

	@Override
	public void onClick(View v) {
		// The right-hand title action opens the vendor site in an external viewer through
		// ACTION_VIEW; the back area just finishes.
		if (v.getId() == R.id.rightfunction) {
			Intent aboutuWeb = new Intent();
			aboutuWeb.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse("http://www.vendor.example/");
			aboutuWeb.setData(content_url);
			startActivity(aboutuWeb);
		}
		if (v.getId() == R.id.button_back) {
			finish();
		}

	}

	public void setSegment(String jiemi) {
		// The separator is escaped because split takes a regular expression, where '^' is an
		// anchor. split also drops trailing empty fields, so a record ending in empty fields can
		// count fewer than 13.
		String[] segment = jiemi.split("\\^");
		if (segment.length >= 13) {
			otherLayout.setVisibility(LinearLayout.GONE);
			pdf417Layout.setVisibility(LinearLayout.VISIBLE);
			CodeVersion.setText(segment[0]);
			CodeNumber.setText(segment[1]);
			Units.setText(segment[2]);
			PracticeOrTitle.setText(segment[3]);
			ApprovalDocumentOrIssue.setText(segment[4]);
			LordSendUnit.setText(segment[5]);
			TheFileHeader.setText(segment[6]);
			// Field 7 combines classification and confidentiality period: text starting with 无
			// keeps one character as the classification, other text keeps two, and the remainder
			// becomes the period. Example: "ABxxxx" shows "AB" and "xxxx"; a one-character value
			// appears in both views.
			String classification = segment[7];
			if (classification == "" && classification.length() != 0) {
				Classified.setText("");
				ConfidentialityPeriod.setText("");
			} else if (classification.startsWith("无")) {
				Classified.setText(classification.substring(0, 1));
				if (classification.length() > 1) {
					ConfidentialityPeriod.setText(classification.substring(1,
							classification.length()));
				} else {
					ConfidentialityPeriod.setText("");
				}
			} else {
				if (classification.length() >= 2) {
					Classified.setText(classification.substring(0, 2));
					if (classification.length() > 2) {
						ConfidentialityPeriod.setText(classification.substring(2,
								classification.length()));
					} else {
						ConfidentialityPeriod.setText("");
					}
				} else {
					Classified.setText(classification);
					ConfidentialityPeriod.setText(classification);
				}
			}
			UrgencyDegree.setText(segment[8]);
			DateWritten.setText(segment[9]);
			ReleaseLevel.setText(segment[10]);
			ProductionUnit.setText(segment[11]);
			ProductionDate.setText(segment[12]);
			if (segment.length >= 14) {

				// Rebuilds the first 13 fields joined by '^' with a trailing '^' and removes that
				// text from the original, leaving the custom fields. Example:
				// a^b^c^d^e^f^g^h^i^j^k^l^m^x^y leaves x^y.
				String standardFields = "";
				for (int i = 0; i < 13; i++) {
					standardFields = standardFields + segment[i] + "^";
				}
				String customFields = jiemi.replace(standardFields, "");
				CustomFields.setText(customFields);
			} else {
				CustomFields.setText("");
			}
		} else {
			// Fewer than 13 fields: the decoded text is shown as plain text.
			otherLayout.setVisibility(LinearLayout.VISIBLE);
			pdf417Layout.setVisibility(LinearLayout.GONE);
			scanResult.setText(jiemi);
		}
	}
}
