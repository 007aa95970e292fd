package net.talveren.asdk.unity;

/**
 * Helper class to send messages to Unity.
 */
public class UnityMessageParam {
    /**
     * Fields are read only by Gson through reflection, hence the suppression.
     */
    @SuppressWarnings("unused")
    private String guid;
    
    @SuppressWarnings("unused")
    private String message;
    
    public UnityMessageParam(String guid, String message) {
        this.guid = guid;
        this.message = message;
    }
}
