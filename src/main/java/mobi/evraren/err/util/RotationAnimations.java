/*
 * Factory methods that return ObjectAnimators turning a view through its rotation property. One
 * spins endlessly at constant speed and the other plays once with ease-in and ease-out. Callers
 * must start the animators themselves.
 */
package mobi.evraren.err.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class RotationAnimations {
	/**
	 * Restarts from fromDegrees each cycle. For example, 0 to 360 over 1000 ms gives a seamless
	 * one turn per second.
	 */
	public static ObjectAnimator createLinearRotation(View view, float fromDegrees, float toDegrees, long duration) {
		final ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", fromDegrees, toDegrees);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatCount(ValueAnimator.INFINITE);
		rotation.setRepeatMode(ValueAnimator.RESTART);
		rotation.setDuration(duration);
		return rotation;
	}

	/**
	 * No repeat count is set, so it plays once and stops at toDegrees.
	 */
	public static ObjectAnimator createDecelerateRotation(View view, float fromDegrees, float toDegrees, long duration) {
		final ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", fromDegrees, toDegrees);
		rotation.setInterpolator(new AccelerateDecelerateInterpolator());
		rotation.setDuration(duration);
		return rotation;
	}
}
