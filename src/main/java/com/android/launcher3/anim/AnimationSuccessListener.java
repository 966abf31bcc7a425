/*
 * Adapter that calls onAnimationSuccess only on an end that no cancel preceded, since Animator
 * reports an end after a cancel too.
 */
package com.android.launcher3.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Calls {@link #onAnimationSuccess} when an animation ends without being cancelled.
 */
public abstract class AnimationSuccessListener extends AnimatorListenerAdapter {

    protected boolean mCancelled = false;

    @Override
    public void onAnimationStart(Animator animation) {
        // Reset on each start, so a listener reused on a restarted animation forgets an old
        // cancel.
        mCancelled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        mCancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!mCancelled) {
            onAnimationSuccess(animation);
        }
    }

    public abstract void onAnimationSuccess(Animator animator);
}
