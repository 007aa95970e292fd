package com.telrifen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.sun.net.httpserver.HttpServer;
import com.telrifen.android.sdk.util.WyxAsyncRunner;
import com.telrifen.android.sdk.util.WyxDialog;
import com.telrifen.android.sdk.util.WyxUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
		Robolectric.buildActivity(BuddyRushActivity.class).setup();
		wyx = Wyx.getInstance();
	}

	private Object call(String url) throws Exception {
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		new WyxAsyncRunner(wyx).request(url, wyx.request(new Bundle()), "GET",
				new WyxAsyncRunner.RequestListener() {
					public void onComplete(String response) {
						answer.complete(response);
					}
					public void onIOException(IOException e) {
						answer.complete(e);
					}
				});
		return answer.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void apiCallHandsBodyOrErrorToListener() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getQuery() + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/user/show.json";
		assertEquals("source=" + wyx.getAppKey(), call(url));
		Bundle feed = wyx.request(new Bundle());
		feed.putString("status", "hi");
		feed.putByteArray("pic", new byte[] {'P', 'N', 'G'});
		String sent = WyxUtil.upLoadPhoto(url, "POST", feed);
		assertTrue(sent, sent.contains("name=\"status\"\r\n\r\nhi\r\n"));
		assertTrue(sent, sent.contains("name=\"pic\"; filename=\"pic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nPNG\r\n"));
		server.stop(0);
		assertTrue(call(url) instanceof IOException);
	}

	@Test
	public void paymentSuccessEndsPaymentWithStatus1() {
		Bundle[] result = new Bundle[1];
		wyx.openPaymentWebView("https://pay.example/", new WyxDialog.DialogListener() {
			public void onComplete(Bundle values) {
				result[0] = values;
			}
			public void onCancel() {
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView view = (WebView) content.getChildAt(1);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"https://pay.example/done?paymentsuccess=1"));
		assertEquals(1, result[0].getInt("paymentStatus"));
		assertFalse(dialog.isShowing());
	}
}
