/*
 * Checks the encoding helpers the net layer uses to pack requests and read answers. Base64 and MD5
 * are compared against the JDK's own encoders, while the packing methods are checked against the
 * exact text they must produce for HTTP and for the socket. The HTTP body is one multipart part
 * carrying Base64 JSON plus a checked MD5 of that Base64. Socket requests start with "creq", a
 * flag and a payload, and a run of answers is split at an END mark. Login lines and device info
 * are built from the shared net manager singleton.
 */
package com.melrolio.framework.des;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.net.MelrolioNetPackage;

import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packing and encoding rules of the HTTP and socket protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class MelrolioDESTest {
	/**
	 * The net manager singleton supplies the auth key and the device details.
	 */
	private final MelrolioNetManager manager = MelrolioNetManager.GetInstance();

	@Test
	public void base64AndMd5() throws Exception {
		byte[] bytes = { 0, -1, 64, 127 };
		assertArrayEquals(bytes, MelrolioDES.DecodeBytesWithBase64(MelrolioDES.EncodeBytesWithBase64(bytes)));
		assertEquals("Ym9hdA==", MelrolioDES.EncodeWithBase64("boat"));
		assertEquals("boat", MelrolioDES.DecodeWithBase64("Ym9hdA=="));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("boat".getBytes()), MelrolioDES.EncodeWithMD5("boat".getBytes()));
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("boat".getBytes())),
				MelrolioDES.EncodeWithMD5AndBase64("boat", false));
		// The profile is the Base64 of the name, followed by ":MODE_" and the mode number.
		assertEquals("Ym9i:MODE_1", MelrolioDES.MakeUserProfile("bob", 1));
		// Only checks that different inputs give different results.
		assertNotEquals(MelrolioDES.TryWithMD6(0), MelrolioDES.TryWithMD6(1));
	}

	@Test
	public void checkedMd5WrapsTheTextAndSwapsEveryOtherByteOfTheFirstHalf() throws Exception {
		// The checked form hashes the text between the MELROLIO_PREFIX and MELROLIO_SUFFIX
		// markers.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("MELROLIO_PREFIXboatMELROLIO_SUFFIX".getBytes());
		// Swaps byte pairs (0,15), (2,13), (4,11) and (6,9); the odd positions stay in place.
		for (int i = 0; i < 8; i += 2) {
			byte b = md5[i];
			md5[i] = md5[15 - i];
			md5[15 - i] = b;
		}
		assertEquals(Base64.getEncoder().encodeToString(md5), MelrolioDES.EncodeWithMD5AndBase64("boat", true));
	}

	@Test
	public void httpPackageIsAMultipartPartWithItsMd5() throws Exception {
		MelrolioNetPackage pack = new MelrolioNetPackage();
		pack.mContent = new JSONObject().put("ACTION", 777);
		MelrolioDES.PackOnePackageForHttp(pack);
		// The body carries the Base64 of the JSON, and the MD5 code is taken over that Base64
		// text, not over the raw JSON.
		String encoded = MelrolioDES.EncodeWithBase64(pack.mContent.toString());
		// The same boundary line opens and closes the single part.
		String boundary = "\r\n--MELROLIO-NET-API-haypitreasure-afasdfkasdfuyasdfnlqpaccpa-0\r\n";
		assertEquals(boundary + "Content-Type: text/plain; charset=\"UTF-8\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ encoded + boundary, pack.mBodyData);
		assertEquals(MelrolioDES.EncodeWithMD5AndBase64(encoded, true), pack.mMD5Code);
		assertTrue(MelrolioDES.GetContentType().startsWith("multipart/related; boundary="));
	}

	@Test
	public void socketPackagesAreZippedExceptTheGameServerLogin() throws Exception {
		MelrolioNetPackage pack = new MelrolioNetPackage();
		pack.mCommand = 790;
		pack.mContent = new JSONObject().put("ACTION", 790);
		// Command 790 is zipped: the flag is 0, and the Base64 after the 7-character "creq 0 "
		// prefix decodes to bytes that start with ZIP.
		MelrolioDES.PackOnePackageForSocket(pack, 0, "");
		assertTrue(pack.mBodyData.startsWith("creq 0 ") && pack.mBodyData.endsWith("\n"));
		byte[] zipped = Base64.getDecoder().decode(pack.mBodyData.substring(7).trim());
		assertEquals("ZIP", new String(zipped, 0, 3));
		// With true the decoder unzips back to the JSON; with false it returns the bytes as text.
		assertEquals("{\"ACTION\":790}", MelrolioDES.DecodeResponsesForSocket(manager, true, zipped, 0, ""));
		assertEquals("plain", MelrolioDES.DecodeResponsesForSocket(manager, false, "plain".getBytes(), 0, ""));

		// Command 104 is sent with flag 1 and plain Base64 JSON, without zipping.
		pack.mCommand = 104;
		MelrolioDES.PackOnePackageForSocket(pack, 0, "");
		assertEquals("creq 1 " + MelrolioDES.EncodeWithBase64(pack.mContent.toString()) + "\n", pack.mBodyData);
	}

	@Test
	public void socketResponsesSplitAtEndAndTellWhetherTheLastIsWhole() {
		// The result holder is an inner class, so it needs an outer MelrolioDES instance to be
		// created.
		MelrolioDES.ResponseIsCompleteForSocket complete = new MelrolioDES().new ResponseIsCompleteForSocket();
		// Answers are split at "\nEND\r\n". mCompleted is true only when the text ends with that
		// mark, and a trailing piece without the mark is still returned.
		assertArrayEquals(new String[] { "A", "B" }, MelrolioDES.SplitResponsesForSocket("A\nEND\r\nB\nEND\r\n", complete));
		assertTrue(complete.mCompleted);
		assertArrayEquals(new String[] { "A", "B" }, MelrolioDES.SplitResponsesForSocket("A\nEND\r\nB", complete));
		assertFalse(complete.mCompleted);
	}

	@Test
	public void socketLoginAndDeviceInfo() throws Exception {
		// Mode 0 sends the login line as plain text; mode 3 sends the Base64 of the same line.
		String login = "cauth " + manager.GetAuthKey() + " 1\n";
		assertEquals(login, MelrolioDES.EncodeLoginForSocket(manager, 0, 1));
		assertEquals(MelrolioDES.EncodeWithBase64(login), MelrolioDES.EncodeLoginForSocket(manager, 3, 1));

		JSONObject info = new JSONObject();
		MelrolioDES.GetDeviceInfo(manager, info);
		assertEquals(MelrolioNetManager.DEVICE_TYPE_ANDROID, info.getInt("DeviceType"));
		assertEquals(MelrolioNetManager.mPlatformCode, info.getInt("Platform"));
		assertTrue(info.has("LanguageCode") && info.has("OSVersion") && info.has("DeviceName"));
	}
}
