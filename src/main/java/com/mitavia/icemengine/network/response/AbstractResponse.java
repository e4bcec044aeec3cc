/*
 * Fields shared by the response types: a status code, error text and a creation time in
 * milliseconds taken when the object is built.
 */
package com.mitavia.icemengine.network.response;

public abstract class AbstractResponse {

    public int responseStatus;
    public String errorMessage = "Default error message.";
    public long created = System.currentTimeMillis();
}
