// Stand-in for the Maticoo ad SDK (an ad service that can't be had): names the scene of an ad's flow that a
// component plays (an ad's "scene", see AdServer).
package com.vallania.sdk.flow.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SceneComponent {
    String value();
}
