/*
 * Base for request methods that records whether an animated result is asked for.
 */
package com.velvador.photo.opeapi.methods;

public abstract class AnimationAvailableMethod extends BaseMethod {

    public final boolean animated;

    public AnimationAvailableMethod(boolean animated) {
        this.animated = animated;
    }
}
