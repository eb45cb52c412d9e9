/*
 * Parses XML replies into result objects and converts text to and from Base64. Each parser wraps
 * the string in a reader and builds a JDOM tree with a SAXBuilder that has external general and
 * parameter entities turned off. Most of the parsers then read the root's ERROR attribute and walk
 * the root's direct children by element name to fill the result. On a parse or read failure, most
 * parsers set the error to "error", while batchValidationAnalysis returns null and
 * getServiceTimeAnalysis returns "". The Base64 helpers decode attribute values, with names read
 * as GBK text, and image content after delectSign strips the CDATA markers.
 */
package org.melrodex.pdfdroid.analysis;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.melrodex.pdfdroid.entiy.SaveFileStatus;
import org.melrodex.pdfdroid.entiy.SealImag;
import org.melrodex.pdfdroid.entiy.SealList;
import org.melrodex.pdfdroid.entiy.SignSealList;
import org.melrodex.ui.viewer.BatchValidation;
import org.melrodex.ui.viewer.SignOrDelectLog;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class Xmlread {

	public static SignSealList sealFileListAnalysis(String xml) {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		// Turning both features off stops the parser from loading outside content that an entity
		// in the reply names.
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		SignSealList signSealList = new SignSealList();
		List<SealList> seLists = new ArrayList<SealList>();
		try {
			doc = sb.build(source);
			Element root = doc.getRootElement();
			// ERROR is copied as it is, so a missing attribute leaves the error null.
			signSealList.setError(root.getAttributeValue("ERROR"));

			if ("1".equals(root.getAttributeValue("ERROR"))) {
				return signSealList;
			}

			// Any value other than "0" or "1", including a missing attribute, skips this block, so
			// seList is left unset rather than given an empty list.
			if ("0".equals(root.getAttributeValue("ERROR"))) {
				List children = root.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Element child = (Element) children.get(i);
					// Only direct children named exactly Seal are read, and each one becomes one
					// SealList in document order.
					if ("Seal".equals(child.getName().toString())) {
						SealList seList = new SealList();
						seList.setCertId(child.getAttributeValue("ID"));
						seList.setSealId(child.getAttributeValue("sealId"));
						// Name and Code hold Base64 of GBK text; a missing or undecodable value
						// becomes null without failing the whole parse.
						seList.setName(getFromBASE64String(child.getAttributeValue("Name")));
						seList.setCode(getFromBASE64String(child.getAttributeValue("Code")));
						seList.setImei(child.getAttributeValue("LoginName"));
						seLists.add(seList);
					}
				}
				signSealList.setSeList(seLists);
			}

		} catch (JDOMException e) {
			signSealList.setError("error");
		} catch (IOException e) {
			signSealList.setError("error");
		}
		return signSealList;
	}

	public static SealImag sealImgAnalysis(String xml) {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		SealImag sealImag = new SealImag();
		try {
			doc = sb.build(source);
			Element root = doc.getRootElement();
			sealImag.setError(root.getAttributeValue("ERROR"));

			if ("1".equals(root.getAttributeValue("ERROR"))) {
				return sealImag;
			}

			if ("0".equals(root.getAttributeValue("ERROR"))) {
				List children = root.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Element child = (Element) children.get(i);
					// The name is trimmed but still compared case-sensitively; if several IMGFIlE
					// children exist, each one overwrites the fields, so the last one wins.
					if ("IMGFIlE".equals(child.getName().toString().trim())) {
						sealImag.setSealId(child.getAttributeValue("SEALID"));
						sealImag.setSealCode(child.getAttributeValue("SEALCODE"));
						sealImag.setSealName(getFromBASE64String(child.getAttributeValue("SEALNAME")));
						sealImag.setSealType(child.getAttributeValue("SEALTYPE"));
						sealImag.setSealOrgName(getFromBASE64String(child.getAttributeValue("SEALORGNAME")));
						// The element text can wrap the Base64 in CDATA markers, which are
						// stripped before it is decoded into raw image bytes.
						sealImag.setSealImg(getFromBASE64Byte(delectSign(child.getText())));
					}
				}
			}
		} catch (JDOMException e) {
			sealImag.setError("error");
		} catch (IOException e) {
			sealImag.setError("error");
		}
		return sealImag;
	}

	public static ArrayList<BatchValidation> batchValidationAnalysis(String xml) {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		ArrayList<BatchValidation> batchValidationList = new ArrayList<BatchValidation>();
		try {
			doc = sb.build(source);
			Element root = doc.getRootElement();
			List children = root.getChildren();

			// ERROR is not checked here, and every SIG child adds one entry; a reply without any
			// gives an empty list, while a parse failure gives null.
			for (int i = 0; i < children.size(); i++) {
				Element child = (Element) children.get(i);
				if ("SIG".equals(child.getName().toString())) {
					BatchValidation batchValida = new BatchValidation();
					batchValida.setId(child.getAttributeValue("id"));
					batchValida.setSealType(child.getAttributeValue("type"));
					batchValida.setIsValidation(child.getAttributeValue("result"));
					batchValida.setSignTime(child.getAttributeValue("datetime"));
					batchValida.setValidtime(child.getAttributeValue("validtime"));
					batchValida.setSubject(child.getAttributeValue("cert_subject"));
					batchValida.setIssuer(child.getAttributeValue("cert_issuer"));
					batchValidationList.add(batchValida);
				}
			}

			return batchValidationList;
		} catch (JDOMException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

	}

	// 解析服务时间
	public static String getServiceTimeAnalysis(String xml) {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		String serviceTime = "";
		try {
			doc = sb.build(source);
			Element root = doc.getRootElement();
			// A DOCUMENT child under the root is expected. Without it, as in an error reply, the
			// time is "".
			Element document = root.getChild("DOCUMENT");
			serviceTime = document == null ? "" : document.getAttributeValue("TIME");
			return serviceTime;
		} catch (JDOMException e) {
			serviceTime = "";
		} catch (IOException e) {
			serviceTime = "";
		}
		return serviceTime;
	}

	// 解析PDF保存状态
	public static SaveFileStatus savePDFFile(String xml) {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		SaveFileStatus saveFileStatus = new SaveFileStatus();
		try {
			doc = sb.build(source);
			Element root = doc.getRootElement();
			saveFileStatus.setError(root.getAttributeValue("ERROR"));

			// Any value but "0", including a missing attribute, returns at once with only the
			// error set.
			if (!"0".equals(root.getAttributeValue("ERROR"))) {
				return saveFileStatus;
			}

			List children = root.getChildren();
			for (int i = 0; i < children.size(); i++) {
				Element child = (Element) children.get(i);
				// The flag ends up holding the RESULT of the last DOCUMENT child; with no such
				// child it stays unset.
				if ("DOCUMENT".equals(child.getName().toString())) {
					saveFileStatus.setFlag(child.getAttributeValue("RESULT"));
				}
			}

		} catch (JDOMException e) {
			saveFileStatus.setError("error");
		} catch (IOException e) {
			saveFileStatus.setError("error");
		}
		return saveFileStatus;
	}

	// 将 s 进行 BASE64 解密
	public static String getFromBASE64String(String s) {
		if (s == null)
			return null;
		try {
			// Base64 text is ASCII, so the platform charset of getBytes does not change it, and
			// DEFAULT decoding accepts line breaks; bad padding or characters make decode throw,
			// and the catch returns null.
			byte[] b = Base64.decode((s.getBytes()), Base64.DEFAULT);
			// The decoded bytes are read as GBK text.
			return new String(b, "gbk");
		} catch (Exception e) {
			return null;
		}
	}

	// 将 s 进行 BASE64 解密
	public static byte[] getFromBASE64Byte(String s) {
		if (s == null)
			return null;
		try {
			return Base64.decode((s.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	// 签章 删除签章返回状态
	public static SignOrDelectLog getSignOrDelectAnalysis(String xml) {
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		SignOrDelectLog signLog = new SignOrDelectLog();
		try {
			doc = sb.build(source);
			Element root = doc.getRootElement();
			// Only the root ERROR value is kept as the flag; the children are not read.
			signLog.setFalg(root.getAttributeValue("ERROR"));
		} catch (JDOMException e) {
			signLog.setFalg("error");
		} catch (IOException e) {
			signLog.setFalg("error");
		}
		return signLog;
	}

	// 将 s 进行 BASE64 编码
	public static String getFromBASE64ByteEncode(String s) {
		if (s == null)
			return null;
		try {
			// The text is encoded from its UTF-8 bytes; DEFAULT output wraps every 76 characters
			// and ends with a newline, so "abc" becomes "YWJj\n".
			byte[] b = Base64.encode((s.getBytes("utf-8")), Base64.DEFAULT);
			return new String(b);
		} catch (Exception e) {
			return null;
		}
	}

	// 将 code 进行 BASE64 编码
	public static byte[] getFromBASE64ByteEncode(byte[] code) {
		if (code.length < 0)
			return null;
		try {
			// The same DEFAULT flag adds line breaks to the encoded bytes.
			byte[] b = Base64.encode(code, Base64.DEFAULT);
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	// 将 code 进行 BASE64 编码
	public static String getFromBASE64StringEncode(byte[] code) {
		if (code.length < 0)
			return null;
		try {
			byte[] b = Base64.encode(code, Base64.DEFAULT);
			return new String(b);
		} catch (Exception e) {
			return null;
		}
	}

	// 去掉 CDATA 标记
	public static String delectSign(String s) {
		// Removes every CDATA opening and closing marker anywhere in s; a null s throws
		// NullPointerException.
		return s.replace("<![CDATA[", "").replace("]]>", "");
	}
}
