/*
 * A request model with no fields and a constructor that does nothing.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request;

public final class RequestMarkerModel{
    public RequestMarkerModel() {
    }
}
