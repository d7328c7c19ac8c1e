/*
 * Orders sizes by descending strategy score against a fixed target, so the best candidate sorts
 * first.
 */
package app.camera.fit;

import com.journeyapps.barcodescanner.Size;

import java.util.Comparator;

public class ScoreComparator implements Comparator<Size> {
    public final Size target;
    public final SizeSelector strategy;

    public ScoreComparator(SizeSelector strategy, Size target) {
        this.strategy = strategy;
        this.target = target;
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        // Scoring rhs before lhs reverses the order: scores 0.5 and 0.8 put the 0.8 size first.
        return Float.compare(strategy.computeScore(rhs, target), strategy.computeScore(lhs, target));
    }
}
