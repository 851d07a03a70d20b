/*
 * Gives Android's Interpolator a type of its own in this package, with no members added.
 */
package com.syrono.util;

import android.view.animation.Interpolator;

public interface AnimationCurve extends Interpolator {
}
