package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.NoticeReference;

/**
 * BouncyCastle's UserNotice with the explicit text in a chosen DisplayText type
 * (DisplayText.CONTENT_TYPE_*).
 */
public class UserNotice extends org.bouncycastle.asn1.x509.UserNotice {

    public UserNotice(NoticeReference noticeRef, String explicitText) {
        super(noticeRef, explicitText);
    }

    public UserNotice(int displayTextType, NoticeReference noticeRef, String explicitText) {
        super(noticeRef, new DisplayText(displayTextType, explicitText));
    }
}
