/*
 * Checks the Wyx SDK singleton after BuddyRushActivity has set it up. The first test points the
 * SDK's API base, through a system property, at a local HttpServer that answers each request with
 * its own path. It then checks the path, the body fields and their SHA-1 signature, and the
 * IOException path once the server has stopped. The other tests open the payment dialog and drive
 * its web view client directly, to see how success, cleanCookie, cancel and load errors end the
 * payment. tearDown clears the property so it does not carry into later tests.
 */
package com.telrifen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.sun.net.httpserver.HttpServer;
import com.telrifen.android.sdk.util.WyxAsyncRunner;
import com.telrifen.android.sdk.util.WyxDialog;
import com.telrifen.android.sdk.util.WyxUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Wyx SDK as the game activity sets it up: API calls through WyxAsyncRunner, the payment web view. */
@RunWith(RobolectricTestRunner.class)
public class WyxTest {

	private Wyx wyx;

	@Before
	public void setUp() {
		// Building the activity configures the SDK, so Wyx.getInstance is read after it.
		Robolectric.buildActivity(BuddyRushActivity.class).setup();
		wyx = Wyx.getInstance();
	}

	@After
	public void tearDown() {
		System.clearProperty(WyxUtil.API_URL_PROPERTY);
	}

	/**
	 * Each listener() call replaces this future, so only the latest request's outcome is awaited.
	 */
	private CompletableFuture<Object> answer;

	private WyxAsyncRunner.RequestListener listener() {
		answer = new CompletableFuture<Object>();
		return new WyxAsyncRunner.RequestListener() {
			public void onComplete(String response) {
				answer.complete(response);
			}
			public void onIOException(IOException e) {
				// An IOException completes the future with the exception itself, so the test tells
				// a failure from a response by its type.
				answer.complete(e);
			}
		};
	}

	/** The fields without the signature, in the order and encoding that Wyx signs, then the app secret. */
	private void assertSigned(TreeMap<String, String> fields) throws Exception {
		// The signature is taken out because it is not part of the signed text, and the TreeMap
		// keeps keys sorted; for fields b=2 and a="x y" the signed text is a=x+y&b=2 followed by
		// the secret.
		String signature = fields.remove("signature");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			signed.append(signed.length() > 0 ? "&" : "").append(field.getKey()).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		signed.append(wyx.getAppScrect());
		// HexFormat gives lowercase hex, so the SDK's signature has to be lowercase SHA-1 hex to
		// match.
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(signed.toString().getBytes())), signature);
	}

	@Test
	public void signedApiCallsReachTheirOwnPathsAndAnswerTheListener() throws Exception {
		String[] body = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] path = exchange.getRequestURI().getPath().getBytes();
			// The declared length is the path's byte count, which matches exactly what is written.
			exchange.sendResponseHeaders(200, path.length);
			exchange.getResponseBody().write(path);
			exchange.close();
		});
		server.start();
		System.setProperty(WyxUtil.API_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		// The uid check below expects 1001, the part of this key after its underscore.
		WyxConfig.SESSION_KEY = "key_1001";

		wyx.sendFeed("hi", new byte[] {'P', 'N', 'G'}, 0, listener());
		assertEquals("/api/1/statuses/upload.json", answer.get(10, TimeUnit.SECONDS));
		// The upload is multipart, and the picture bytes go in a part named pic with a jpg file
		// name and an image/jpeg type, whatever the bytes are.
		assertTrue(body[0], body[0].contains("name=\"pic\"; filename=\"pic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nPNG\r\n"));
		TreeMap<String, String> fields = new TreeMap<String, String>();
		// The lazy match takes each plain form field's name and value; the pic part has a filename
		// after its name, so this pattern skips it.
		Matcher part = Pattern.compile("name=\"(\\w+)\"\r\n\r\n(.*?)\r\n").matcher(body[0]);
		while (part.find()) {
			fields.put(part.group(1), part.group(2));
		}
		assertEquals("1001", fields.get("uid"));
		assertSigned(fields);

		wyx.leaderboardsIncrement(3, 55, listener());
		assertEquals("/game/1/leaderboards/increment.json", answer.get(10, TimeUnit.SECONDS));
		fields.clear();
		// Leaderboard calls send a URL-encoded form instead of multipart, so fields are split on &
		// and = and then decoded.
		for (String field : body[0].split("&")) {
			fields.put(field.substring(0, field.indexOf('=')), URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
		}
		assertEquals("55", fields.get("value"));
		assertSigned(fields);
		wyx.postLeaderboards(3, 60, listener());
		assertEquals("/game/1/leaderboards/set.json", answer.get(10, TimeUnit.SECONDS));

		server.stop(0);
		// With the server stopped, the connection fails and the listener gets onIOException
		// instead of onComplete.
		wyx.postLeaderboards(3, 60, listener());
		assertTrue(answer.get(10, TimeUnit.SECONDS) instanceof IOException);
	}

	/**
	 * These are fields so that the anonymous listener can store results for the test to read
	 * afterwards.
	 */
	private final Bundle[] result = new Bundle[1];
	private int cancels;

	/** Opens the payment web view and returns the web view that the dialog shows. */
	private WebView openPayment() {
		wyx.openPaymentWebView("https://pay.example/", new WyxDialog.DialogListener() {
			public void onComplete(Bundle values) {
				result[0] = values;
			}
			public void onCancel() {
				cancels++;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The content frame holds a layout whose second child is the payment web view.
		return (WebView) content.getChildAt(1);
	}

	@Test
	public void paymentSuccessEndsPaymentWithStatus1() {
		WebView view = openPayment();
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"https://pay.example/done?paymentsuccess=1"));
		// A URL carrying paymentsuccess=1 is consumed, ends in onComplete with a paymentStatus of
		// 1, and closes the dialog.
		assertEquals(1, result[0].getInt("paymentStatus"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancelAndLoadErrorReachOnCancelAndCleanCookieLoadsTheLandingPage() {
		WebView view = openPayment();
		WebViewClient client = shadowOf(view).getWebViewClient();
		CookieManager.getInstance().setCookie("https://pay.example/", "session=1");
		// cleanCookie is consumed, clears the cookies set for the payment site, and loads
		// WyxDomain's landing page in the same view.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://pay.example/cleanCookie"));
		assertEquals(WyxDomain.getLandingUrl(), shadowOf(view).getLastLoadedUrl());
		assertFalse(CookieManager.getInstance().hasCookies());
		// The cancel redirect uses the app key scheme with the spelling cancle; it calls onCancel
		// once and closes the dialog.
		assertTrue(client.shouldOverrideUrlLoading(view, "wyx" + wyx.getAppKey() + "://cancle"));
		assertEquals(1, cancels);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		view = openPayment();
		// A load error such as a failed host lookup also ends in onCancel and closes the dialog.
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://pay.example/");
		assertEquals(2, cancels);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
