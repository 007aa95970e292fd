/*
 * Bridges Unity calls to the moderated-text API and reports each outcome to Unity as an OnSuccess
 * or OnFailure message. Each message is addressed to gameObjectName and tagged with guid, so the
 * caller can match the reply to its request. Every public method returns at once, and results
 * arrive later through anonymous listeners that close over the final gameObjectName and guid.
 * create and load pass straight to ModeratedText, while delete and update first load the single
 * record by its ID and then call delete or update on the returned object. Records from successful
 * loads are flattened by toHashMaps before sending.
 */
package net.talveren.asdk.unity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.asdk.api.ModeratedText;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

/**
 * Plugin to interact with text moderator from Unity.
 */
public class ModeratedTextPlugin extends UnityMessageSender {

    private static final String TAG = "ModeratedTextPlugin";

    /**
     * Single instance built when the class loads; the private constructor keeps other classes from
     * creating more, so getInstance returns this object.
     */
    private static ModeratedTextPlugin plugin = new ModeratedTextPlugin();

    /**
     * Get the unique instance of ModeratedTextPlugin.
     */
    public static ModeratedTextPlugin getInstance() {
        return plugin;
    }
    
    private ModeratedTextPlugin() {
    }
    
    /**
     * Create text.
     * @param gameObjectName callback object
     * @param guid json call id
     * @param text text to moderate
     */
    public void create(final String gameObjectName, final String guid, String text) {
        GLog.v(TAG, "create");
        
        // An empty string is rejected with the same "text is null" reason as null, and no request
        // is sent.
        if (text == null || text.length() == 0) {
            sendFailureMessage(gameObjectName, guid, "text is null");
            return;
        }

        ModeratedText.create(text, new ModeratedText.ModeratedTextListener() {
            @Override
            public void onSuccess(ModeratedText[] textInfo) {
                GLog.v(TAG, "Success");
                // Logs the returned records before converting them; load's success path goes
                // straight to conversion without this logging.
                ModeratedText.logTextInfo(textInfo);
                List<HashMap<String, Object>> list = toHashMaps(textInfo);
                
                sendSuccessMessage(gameObjectName, guid, list);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String responseBody) {
                GLog.v(TAG, "Failure");
                // Only the response body becomes the failure payload; statusCode and headers are
                // not passed on to Unity.
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    }
    
    /**
     * Load text from text IDs.
     * @param gameObjectName callback object
     * @param guid json call id
     * @param ids text IDs
     */
    public void load(final String gameObjectName, final String guid, String[] ids) {
        GLog.v(TAG, "load");
        
        ModeratedText.loadFromIds(ids, new ModeratedText.ModeratedTextListener() {
            @Override
            public void onSuccess(ModeratedText[] textInfo) {
                // Each returned record becomes one map in the list, so Unity receives a JSON array
                // in the same order as textInfo.
                List<HashMap<String, Object>> list = toHashMaps(textInfo);
                sendSuccessMessage(gameObjectName, guid, list);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);
            }
        });
    }
    
    /**
     * Delete text.
     * @param gameObjectName callback object
     * @param guid json call id
     * @param textId text ID
     */
    public void delete(final String gameObjectName, final String guid, String textId) {
        GLog.v(TAG, "delete");
        
        if (textId == null || textId.length() <= 0) {
            sendFailureMessage(gameObjectName, guid, "textId is null");
            return;
        }
        
        // Wraps the one ID in an array because loadFromIds takes an array, and the delete call
        // needs a loaded ModeratedText object rather than a bare ID.
        String[] ids = {textId};
        ModeratedText.loadFromIds(ids, new ModeratedText.ModeratedTextListener() {
            @Override
            public void onSuccess(ModeratedText[] textInfo) {
                // Exactly one record must come back. For example, an empty array or two records
                // for one ID both end here with "cannot load textinfo", and no delete request is
                // made.
                if (textInfo == null || textInfo.length != 1) {
                    // load failed.
                    sendFailureMessage(gameObjectName, guid, "cannot load textinfo");
                    return;
                }
                
                ModeratedText mod = textInfo[0];
                mod.delete(new ModeratedText.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        // A delete success carries no data, so null is passed and the sender turns
                        // it into an empty JSON object.
                        sendSuccessMessage(gameObjectName, guid, null);
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String responseBody) {
                        sendFailureMessage(gameObjectName, guid, responseBody);
                    }});
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);                
            }
        });
    }
    
    /**
     * Update text.
     * @param gameObjectName callback object
     * @param guid json call id
     * @param textId text ID
     * @param text text to update
     */
    public void update(final String gameObjectName, final String guid, String textId, final String text) {
        GLog.v(TAG, "update");

        // Same two-step sequence as delete: load the one record, then call update on it with the
        // new text.
        String[] ids = {textId};
        ModeratedText.loadFromIds(ids, new ModeratedText.ModeratedTextListener() {
            @Override
            public void onSuccess(ModeratedText[] textInfo) {
                if (textInfo == null || textInfo.length != 1) {
                    // load failed.
                    sendFailureMessage(gameObjectName, guid, "cannot load textinfo");
                    return;
                }
                
                ModeratedText mod = textInfo[0];
                // text is declared final because it is read inside the anonymous load listener,
                // when the load completes, rather than when update is called.
                mod.update(text, new ModeratedText.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        sendSuccessMessage(gameObjectName, guid, null);
                    }
                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String responseBody) {
                        sendFailureMessage(gameObjectName, guid, responseBody);
                    }});
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String responseBody) {
                sendFailureMessage(gameObjectName, guid, responseBody);                
            }
        });
    }
    
    /**
     * Converts each record to a map keyed textId, appId, authorId, content and status so Gson
     * serializes it as a plain JSON object. texts must not be null, and an empty array gives an
     * empty list that reaches Unity as "[]".
     */
    private List<HashMap<String, Object>> toHashMaps(ModeratedText[] texts) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (ModeratedText info : texts) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("textId", info.getTextId());
            map.put("appId", info.getAppId());
            map.put("authorId", info.getAuthorId());
            map.put("content", info.getContent());
            map.put("status", info.getStatus());
            list.add(map);
        }
        return list;
    }
    
}
