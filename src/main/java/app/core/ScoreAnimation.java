package app.core;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renvenia.customize.CircularScoreView;

/**
 * Counts the score view up from 0 to the score over the animation's duration.
 */
public class ScoreAnimation extends Animation {
    private final CircularScoreView scoreView;
    private final int score;

    public ScoreAnimation(CircularScoreView scoreView, int score) {
        this.scoreView = scoreView;
        this.score = score;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        scoreView.setScore(Math.round(score * interpolatedTime));
    }
}
