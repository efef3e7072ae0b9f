// Stand-in for the Chartboost SDK (an ad service that can't be had): called members only.
package com.chartboost.sdk.events;

public class ImpressionEvent {
}
