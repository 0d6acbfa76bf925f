/*
 * Accumulates text by adding CRLF after each added line. buildNewMessage clears the text and sets
 * the in-progress flag; finishMessage returns the collected text, clears it and resets the flag.
 */
package eu.pelnerix.smartcell.connection.ble;

public class BLEMessage {
    private String message = "";
    private boolean messageBuildInProgress = false;

    public String get() {
        return message;
    }

    public BLEMessage add(String msg) {
        message += msg + "\r\n";
        return this;
    }

    public void buildNewMessage() {
        message = "";
        messageBuildInProgress = true;
    }

    public String finishMessage() {
        messageBuildInProgress = false;
        String buff = message;
        message = "";
        return buff;
    }

    public boolean isMessageBuildInProgress() {
        return messageBuildInProgress;
    }
}
