/*
 * Decays a fling velocity step by step. Each call reports that step's displacement to a listener
 * and signals completion once both axes fall to the threshold.
 */
package com.evrinia.daydaytobusiness.view.gestureImageview;

public class FlingAnimation implements Animation {
    private float velocityX;
    private float velocityY;
    private float factor = 0.95f;
    private float threshold = 10;

    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long deltaTimeInMilliSeconds) {
        // The argument is used as the time elapsed since the last step, and displacement is
        // velocity times seconds. Example: velocity 1000 over 16 ms moves 16.
        float deltaTimeInSeconds = deltaTimeInMilliSeconds / 1000f;
        float newVelocityX = velocityX * deltaTimeInSeconds;
        float newVelocityY = velocityY * deltaTimeInSeconds;

        // Decay is applied per call, not per second, so the frame rate changes how quickly a fling
        // stops; at 0.95 a velocity of 1000 needs 90 calls to reach 10.
        velocityX *= factor;
        velocityY *= factor;

        // Stays active while either axis exceeds 10, so a mostly one-axis fling keeps decaying.
        boolean animationActive = (Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold);

        if (listener != null) {
            listener.onMove(newVelocityX, newVelocityY);
            // The final step's move is still delivered before onComplete.
            if (!animationActive)
                listener.onComplete();
        }

        return animationActive;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
