/*
 * Gson fills the private fields directly by reflection through their SerializedName keys, so
 * parsing does not need the setters. PushClientData is a static nested class, so Gson can create
 * it without an enclosing instance. data.message carries the server's message text and is null
 * when absent.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the analytics push. A Java bean, so Kotlin callers can read both status and getStatus().
 * status is "success" when the events were accepted.
 */
public class PushClientApiResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private PushClientData data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public PushClientData getData() {
        return data;
    }

    public void setData(PushClientData data) {
        this.data = data;
    }

    public static class PushClientData {

        @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
