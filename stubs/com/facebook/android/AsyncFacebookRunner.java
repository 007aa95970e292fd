package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner. Facebook's Graph servers can't
 * be reached here, so the server's side is the in-memory graph below, which a run fills: objects
 * by path ("me", a user id, "me/friends" as {"data":[{"id","name","installed"}]}). Each request
 * answers on a background thread. A GET answers the object at its path; a path that the graph
 * lacks answers a Graph error body. A POST to me/feed stores the post under "me/feed" and answers
 * its id. The FQL call answers the friends in me/friends that use the app, as [{"uid","name"}].
 * logout ends the session.
 */
public class AsyncFacebookRunner {

	public static final Map<String, JSONObject> graph = new HashMap<String, JSONObject>();

	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(Bundle parameters, RequestListener listener) {
		request(null, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				String response;
				try {
					synchronized (graph) {
						response = answer(graphPath, parameters, httpMethod);
					}
				} catch (JSONException e) {
					response = error(e.toString(), "JSONException");
				}
				listener.onComplete(response, state);
			}
		}.start();
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	private static String answer(String path, Bundle parameters, String method) throws JSONException {
		if (path == null) {
			if (!"fql.query".equals(parameters.getString("method"))
					|| !parameters.getString("query", "").contains("is_app_user = 1")) {
				return error("Unsupported method or query", "FqlException");
			}
			JSONArray appUsers = new JSONArray();
			JSONObject friends = graph.get("me/friends");
			JSONArray data = friends == null ? new JSONArray() : friends.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject friend = data.getJSONObject(i);
				if (friend.optBoolean("installed")) {
					appUsers.put(new JSONObject().put("uid", friend.getString("id")).put("name", friend.getString("name")));
				}
			}
			return appUsers.toString();
		}
		if ("POST".equals(method) && "me/feed".equals(path)) {
			JSONObject feed = graph.get(path);
			if (feed == null) {
				graph.put(path, feed = new JSONObject().put("data", new JSONArray()));
			}
			JSONObject post = new JSONObject();
			for (String key : parameters.keySet()) {
				post.put(key, parameters.getString(key));
			}
			JSONObject me = graph.get("me");
			post.put("id", (me == null ? "" : me.getString("id")) + "_" + feed.getJSONArray("data").length());
			feed.getJSONArray("data").put(post);
			return new JSONObject().put("id", post.getString("id")).toString();
		}
		JSONObject object = "GET".equals(method) ? graph.get(path) : null;
		return object == null ? error("Unsupported " + method + " request to " + path, "GraphMethodException") : object.toString();
	}

	private static String error(String message, String type) {
		return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"" + type + "\"}}";
	}
}
