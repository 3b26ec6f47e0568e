// Stand-in for the Facebook SDK's GraphRequest: answers "me" and "<user>/picture" from the test account, never over a network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    private static final List<String> USER_FIELDS = Arrays.asList("id", "name", "first_name", "last_name", "email", "picture");

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) { callback.onCompleted(response.getJSONObject(), response); }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) { this.parameters = new Bundle(parameters); }

    /** The answer reaches the callback on the main thread. */
    public void executeAsync() {
        // This returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { callback.onCompleted(answer()); }
        });
    }

    private GraphResponse answer() {
        Map<String, String> account = AccessToken.account;
        // Only a token for the test account is accepted, and its expiry is never checked, unlike
        // Graph, which rejects an expired token.
        if (accessToken == null || account == null || !accessToken.getUserId().equals(account.get("id"))) {
            return new GraphResponse(null, "Invalid OAuth access token.");
        }
        // The path may carry its own query ("/<id>/picture?width=300&redirect=0").
        Bundle params = new Bundle(parameters);
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                params.putString(kv[0], kv.length > 1 ? kv[1] : "");
            }
            path = path.substring(0, query);
        }
        String[] parts = path.split("/");
        // Only "me" and the token's own user id are answered here; Graph itself also serves other
        // nodes and edges the token may read.
        if (!parts[0].equals("me") && !parts[0].equals(accessToken.getUserId())) {
            return new GraphResponse(null, "Unsupported get request: " + graphPath);
        }
        try {
            if (parts.length == 1) {
                JSONObject user = new JSONObject();
                for (String field : params.getString("fields", "id,name").split(",")) {
                    field = field.trim();
                    if (!USER_FIELDS.contains(field)) {
                        return new GraphResponse(null, "(#100) Tried accessing nonexisting field (" + field + ")");
                    }
                    if (field.equals("picture")) {
                        user.put("picture", picture());
                    } else if (!field.equals("email") || accessToken.permissions.contains("email")) {
                        user.put(field, account.get(field));
                    }
                }
                return new GraphResponse(user, null);
            }
            if (parts.length == 2 && parts[1].equals("picture")) {
                String redirect = params.getString("redirect", "true");
                // Without redirect=0 Graph answers with the image itself, which is not JSON.
                boolean json = redirect.equals("0") || redirect.equals("false");
                return new GraphResponse(json ? picture() : null, null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(null, "Unsupported get request: " + graphPath);
    }

    private static JSONObject picture() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("is_silhouette", AccessToken.accountPictureUrl == null);
        data.put("url", AccessToken.accountPictureUrl);
        return new JSONObject().put("data", data);
    }
}
