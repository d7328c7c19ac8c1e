package app.camera.fit;

import c.f.a.r;

import java.util.Comparator;

public class ScoreComparator implements Comparator<r> {
    public final r target;
    public final SizeSelector strategy;

    public ScoreComparator(SizeSelector strategy, r target) {
        this.strategy = strategy;
        this.target = target;
    }

    @Override
    public int compare(r lhs, r rhs) {
        // Arguments are swapped so that higher scores sort first. Scores are recomputed on every
        // comparison.
        return Float.compare(strategy.computeScore(rhs, target), strategy.computeScore(lhs, target));
    }
}
