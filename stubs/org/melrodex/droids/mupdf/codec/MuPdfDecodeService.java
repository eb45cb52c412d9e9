/*
 * Stand-in for the native PDF core (the MuPDF codec with its signing extensions, reached through JNI
 * in the original), which can't be had here. It hands the PDF work to Apache PDFBox and makes and
 * checks the CMS of each signature with the BouncyCastle 1.46 on the class path.
 */
package org.melrodex.droids.mupdf.codec;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.melrodex.core.DecodeService;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfCertNoMatchingException;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfCoreRuntimeException;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfDataException;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfFormatException;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfPasswordErrorException;
import org.melrodex.pdfdroid.analysis.PFXControl;
import org.melrodex.ui.viewer.SignInfo;

public class MuPdfDecodeService implements DecodeService {

	/** Where a signature keeps the seal type it was made with. */
	private static final COSName SEAL_TYPE = COSName.getPDFName("SealType");

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private interface Work<T> {
		T run() throws Exception;
	}

	private PDDocument document;
	/** The bytes of the open file with every change made since it was opened. */
	private byte[] data;
	private String password;
	private ExternalSigningSupport external;
	private ByteArrayOutputStream externalOut;

	@Override
	public void open(String fileName, String password) {
		this.password = password;
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(Paths.get(fileName));
		} catch (IOException e) {
			throw new MuPdfDataException("cannot read " + fileName) {};
		}
		try {
			load(bytes);
		} catch (InvalidPasswordException e) {
			throw new MuPdfPasswordErrorException(e.getMessage()) {};
		} catch (IOException e) {
			throw new MuPdfFormatException(String.valueOf(e.getMessage())) {};
		}
	}

	private void load(byte[] bytes) throws IOException {
		PDDocument loaded = Loader.loadPDF(bytes, password);
		recycle();
		document = loaded;
		data = bytes;
	}

	/** Appends the changes to the file's bytes as an incremental update and opens the result. */
	private boolean commit() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.saveIncremental(out);
		load(out.toByteArray());
		return true;
	}

	private <T> T run(Work<T> work) {
		try {
			return work.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new MuPdfCoreRuntimeException(-1, String.valueOf(e.getMessage())) {};
		}
	}

	@Override
	public int getPageCount() {
		return document.getNumberOfPages();
	}

	@Override
	public RectF getPageSize(int page) {
		PDRectangle box = document.getPage(page - 1).getCropBox();
		return new RectF(0, 0, box.getWidth(), box.getHeight());
	}

	@Override
	public Bitmap renderBitmap(final int page, final float zoom) {
		return run(() -> {
			BufferedImage image = new PDFRenderer(document).renderImage(page - 1, zoom, ImageType.RGB);
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		});
	}

	@Override
	public void recycle() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				// nothing is left to release
			}
			document = null;
		}
	}

	private PDAnnotation annotation(int page, long annotation) throws IOException {
		return document.getPage(page - 1).getAnnotations().get((int) annotation);
	}

	/** The field dictionary of a signature widget, or null. */
	private static COSDictionary signatureField(PDAnnotation annotation) {
		COSDictionary field = annotation.getCOSObject();
		if (!field.containsKey(COSName.FT)) {
			field = field.getCOSDictionary(COSName.PARENT);
		}
		return field != null && COSName.SIG.equals(field.getCOSName(COSName.FT)) ? field : null;
	}

	private static PDSignature signature(PDAnnotation annotation) {
		COSDictionary field = signatureField(annotation);
		COSDictionary value = field == null ? null : field.getCOSDictionary(COSName.V);
		return value == null ? null : new PDSignature(value);
	}

	@Override
	public ArrayList<Long> findCurPageAllAnnotation(final int page) {
		return run(() -> {
			ArrayList<Long> handles = new ArrayList<Long>();
			int count = document.getPage(page - 1).getAnnotations().size();
			for (long i = 0; i < count; i++) {
				handles.add(i);
			}
			return handles;
		});
	}

	@Override
	public Rect imageRect(final int page, final long annotation) {
		return run(() -> {
			PDRectangle r = annotation(page, annotation).getRectangle();
			PDRectangle box = document.getPage(page - 1).getCropBox();
			return new Rect(Math.round(r.getLowerLeftX() - box.getLowerLeftX()), Math.round(box.getUpperRightY() - r.getUpperRightY()),
					Math.round(r.getUpperRightX() - box.getLowerLeftX()), Math.round(box.getUpperRightY() - r.getLowerLeftY()));
		});
	}

	@Override
	public int isCurAnnotationForSign(final int page, final long annotation) {
		return run(() -> {
			PDAnnotation a = annotation(page, annotation);
			PDSignature signature = signature(a);
			if (signature != null) {
				return signature.getCOSObject().getInt(SEAL_TYPE, 0);
			}
			return a instanceof PDAnnotationRubberStamp ? 3 : -1;
		});
	}

	@Override
	public int annotID(final int page, final long annotation) {
		return run(() -> {
			PDSignature signature = signature(annotation(page, annotation));
			List<PDSignature> all = document.getSignatureDictionaries();
			for (int i = 0; signature != null && i < all.size(); i++) {
				if (all.get(i).getCOSObject() == signature.getCOSObject()) {
					return i + 1;
				}
			}
			return 0;
		});
	}

	@Override
	public int getannotVObjID(final int page, final long annotation) {
		return run(() -> {
			PDAnnotation a = annotation(page, annotation);
			PDSignature signature = signature(a);
			COSObjectKey key = (signature != null ? signature.getCOSObject() : a.getCOSObject()).getKey();
			return key == null ? 0 : (int) key.getNumber();
		});
	}

	private CMSSignedData cms(PDSignature signature) throws Exception {
		return new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(data)), signature.getContents());
	}

	private static SignerInformation signer(CMSSignedData cms) {
		return (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
	}

	private static X509Certificate signerCertificate(CMSSignedData cms) throws Exception {
		return (X509Certificate) cms.getCertificatesAndCRLs("Collection", "BC").getCertificates(signer(cms).getSID())
				.iterator().next();
	}

	@Override
	public boolean verifUserAnnotationSign(final int page, final long annotation) {
		return run(() -> {
			PDSignature signature = signature(annotation(page, annotation));
			if (signature == null) {
				return false;
			}
			try {
				CMSSignedData cms = cms(signature);
				return signer(cms).verify(signerCertificate(cms), "BC");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Override
	public SignInfo findCurPageAnnotation(final int page, final long annotation) {
		return run(() -> {
			SignInfo info = new SignInfo();
			info.setRect(imageRect(page, annotation));
			info.setFlag(isCurAnnotationForSign(page, annotation));
			info.setSignDate("");
			info.setCert_subject("");
			info.setCert_issuer("");
			PDSignature signature = signature(annotation(page, annotation));
			if (signature != null) {
				if (signature.getSignDate() != null) {
					info.setSignDate(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(signature.getSignDate().getTime()));
				}
				info.setSignReason(signature.getReason());
				info.setContactInfo(signature.getContactInfo());
				info.setLocation(signature.getLocation());
				try {
					X509Certificate certificate = signerCertificate(cms(signature));
					info.setCert_subject(certificate.getSubjectX500Principal().toString());
					info.setCert_issuer(certificate.getIssuerX500Principal().toString());
				} catch (Exception e) {
					// a signature whose CMS can't be read shows no names
				}
			}
			return info;
		});
	}

	private static BufferedImage read(byte[] image) throws IOException {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
		if (read == null) {
			throw new IOException("not an image");
		}
		return read;
	}

	/** The PDF rectangle of a stamp whose centre is at x, y from the page's top-left corner. */
	private PDRectangle rectangle(int page, float x, float y, float width, float height, byte[] image, float scale)
			throws IOException {
		if ((width <= 0 || height <= 0) && image != null) {
			BufferedImage read = read(image);
			float s = scale > 0 ? scale : 1;
			width = read.getWidth() * s;
			height = read.getHeight() * s;
		}
		PDRectangle box = document.getPage(page - 1).getCropBox();
		return new PDRectangle(box.getLowerLeftX() + x - width / 2, box.getUpperRightY() - y - height / 2, width, height);
	}

	private PDAppearanceDictionary appearance(byte[] image, PDRectangle rect) throws IOException {
		PDAppearanceStream stream = new PDAppearanceStream(document);
		stream.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
		stream.setResources(new PDResources());
		if (image != null) {
			try (PDPageContentStream content = new PDPageContentStream(document, stream)) {
				content.drawImage(LosslessFactory.createFromImage(document, read(image)), 0, 0, rect.getWidth(), rect.getHeight());
			}
		}
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(stream);
		return appearance;
	}

	private boolean stamp(int page, PDRectangle rect, byte[] image) throws IOException {
		PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
		stamp.setRectangle(rect);
		stamp.setPrinted(true);
		stamp.setAppearance(appearance(image, rect));
		PDPage pdPage = document.getPage(page - 1);
		List<PDAnnotation> annotations = pdPage.getAnnotations();
		annotations.add(stamp);
		pdPage.setAnnotations(annotations);
		return commit();
	}

	private static PDSignature newSignature(X509Certificate certificate, int sealType, long time) {
		PDSignature signature = new PDSignature();
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		signature.setName(certificate.getSubjectX500Principal().getName());
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time * 1000);
		signature.setSignDate(date);
		signature.getCOSObject().setInt(SEAL_TYPE, sealType);
		return signature;
	}

	/** Adds the signature's field on the page and gives its widget the rectangle and the image. */
	private void addSignatureField(PDSignature signature, SignatureInterface signer, int page, PDRectangle rect,
			byte[] image) throws IOException {
		SignatureOptions options = new SignatureOptions();
		options.setPage(page - 1);
		if (signer == null) {
			document.addSignature(signature, options);
		} else {
			document.addSignature(signature, signer, options);
		}
		for (PDSignatureField field : document.getSignatureFields()) {
			if (field.getCOSObject().getCOSDictionary(COSName.V) == signature.getCOSObject()) {
				field.getWidgets().get(0).setRectangle(rect);
				field.getWidgets().get(0).setAppearance(appearance(image, rect));
			}
		}
	}

	private boolean sign(int page, PDRectangle rect, byte[] image, int sealType, byte[] pfxData, String pwd, long time)
			throws IOException {
		PFXControl pfxControl = new PFXControl();
		final PrivateKey key = pfxControl.GetPvkformPfx(pfxData, pwd);
		final X509Certificate certificate = (X509Certificate) pfxControl.getCertificate(pfxData, null, pwd);
		if (key == null || certificate == null) {
			return false;
		}
		addSignatureField(newSignature(certificate, sealType, time), content -> {
			try {
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSigner(key, certificate, CMSSignedDataGenerator.DIGEST_SHA256);
				generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
						new CollectionCertStoreParameters(Collections.singletonList(certificate)), "BC"));
				return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false, "BC").getEncoded();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}, page, rect, image);
		return commit();
	}

	@Override
	public boolean addSignOrWriteAnnotation(final int page, String text, final int x, final int y, final int width,
			final int height, final byte[] image, final int sealType, final byte[] pfxData, final String password,
			final long time, final float scale) {
		return run(() -> sign(page, rectangle(page, x, y, width, height, image, scale), image, sealType, pfxData, password, time));
	}

	@Override
	public boolean addSignOrWriteAnnotation(final int page, final int x, final int y, final int width, final int height,
			final byte[] image) {
		return run(() -> stamp(page, rectangle(page, x, y, width, height, image, 1), image));
	}

	/** The page and box (left, top, right, bottom) of the first place the keyword stands, or null. */
	private float[] findKeyword(String keyword, long page) throws IOException {
		int count = document.getNumberOfPages();
		boolean onePage = page >= 1 && page <= count;
		for (int p = onePage ? (int) page : 1; p <= (onePage ? page : count); p++) {
			final List<TextPosition> chars = new ArrayList<TextPosition>();
			final StringBuilder text = new StringBuilder();
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void processTextPosition(TextPosition position) {
					for (int i = 0; i < position.getUnicode().length(); i++) {
						text.append(position.getUnicode().charAt(i));
						chars.add(position);
					}
				}
			};
			stripper.setStartPage(p);
			stripper.setEndPage(p);
			stripper.getText(document);
			int at = text.indexOf(keyword);
			if (at >= 0 && keyword.length() > 0) {
				float[] box = { p, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
				for (TextPosition c : chars.subList(at, at + keyword.length())) {
					box[1] = Math.min(box[1], c.getXDirAdj());
					box[2] = Math.min(box[2], c.getYDirAdj() - c.getHeightDir());
					box[3] = Math.max(box[3], c.getXDirAdj() + c.getWidthDirAdj());
					box[4] = Math.max(box[4], c.getYDirAdj());
				}
				return box;
			}
		}
		return null;
	}

	/**
	 * Places the image at anchor position (0-8: left, centre, right columns of top, middle, bottom)
	 * of the keyword, moved by offX, offY; signs it when pfxData is given.
	 */
	private boolean byKeyword(String keyword, long page, int offX, int offY, int position, int width, int height,
			byte[] image, byte[] pfxData, String pwd, int sealType, long time) throws IOException {
		float[] box = findKeyword(keyword, page);
		if (box == null) {
			return false;
		}
		int onPage = (int) box[0];
		float x = box[1] + (box[3] - box[1]) * (position / 3) / 2 + offX;
		float y = box[2] + (box[4] - box[2]) * (position % 3) / 2 + offY;
		PDRectangle rect = rectangle(onPage, x, y, width, height, image, 1);
		return pfxData == null ? stamp(onPage, rect, image) : sign(onPage, rect, image, sealType, pfxData, pwd, time);
	}

	@Override
	public boolean addSealFormOcationModeAnnotation(final String keyword, String endKeyword, final long page,
			final int offX, final int offY, final int position, final int width, final int height, final byte[] image,
			final byte[] pfxData, final String password, final int sealType, final long time) {
		return run(() -> byKeyword(keyword, page, offX, offY, position, width, height, image, pfxData, password, sealType, time));
	}

	@Override
	public boolean addSealFormOcationModeAddImage(final String keyword, String swfStr, final long page, final int offX,
			final int offY, final int position, final int width, final int height, final byte[] image) {
		return run(() -> byKeyword(keyword, page, offX, offY, position, width, height, image, null, null, 0, 0));
	}

	@Override
	public String getAddSealEx(final int page, final byte[] certData, final int x, final int y, final int sealType,
			int num, final long time, float offX, final int sealImgData, final int sealImageW) {
		return run(() -> {
			X509Certificate certificate = (X509Certificate) new PFXControl().getCertificate(certData);
			addSignatureField(newSignature(certificate, sealType, time), null, page,
					rectangle(page, x, y, sealImageW, sealImgData, null, 1), null);
			externalOut = new ByteArrayOutputStream();
			external = document.saveIncrementalForExternalSigning(externalOut);
			return Base64.getEncoder().encodeToString(external.getContent().readAllBytes());
		});
	}

	@Override
	public boolean addP7Data(final byte[] signerData, int page) {
		return run(() -> {
			if (external == null) {
				return false;
			}
			external.setSignature(signerData);
			external = null;
			load(externalOut.toByteArray());
			return true;
		});
	}

	@Override
	public int delectInkAnnotation(final int page, final long annotation, final byte[] pfxData, final String password) {
		return run(() -> {
			PDAnnotation a = annotation(page, annotation);
			PDSignature signature = signature(a);
			Certificate mine = new PFXControl().getCertificate(pfxData, null, password);
			if (signature == null || mine == null || !mine.equals(signerCertificate(cms(signature)))) {
				throw new MuPdfCertNoMatchingException("证书与签章不匹配") {};
			}
			PDPage pdPage = document.getPage(page - 1);
			List<PDAnnotation> annotations = pdPage.getAnnotations();
			annotations.remove((int) annotation);
			pdPage.setAnnotations(annotations);
			COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
			COSDictionary form = catalog.getCOSDictionary(COSName.ACRO_FORM);
			form.getCOSArray(COSName.FIELDS).removeObject(signatureField(a));
			// an incremental save writes only the objects marked: the form and the catalog that holds it
			form.setNeedToBeUpdated(true);
			catalog.setNeedToBeUpdated(true);
			commit();
			return 1;
		});
	}

	@Override
	public boolean savePDFFile(String fileName) {
		try {
			Files.write(Paths.get(fileName), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
