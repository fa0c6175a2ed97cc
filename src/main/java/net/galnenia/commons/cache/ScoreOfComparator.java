package net.galnenia.commons.cache;

import java.util.Comparator;

/**
 * Orders elements by their score; elements with equal scores compare as equal.
 */
public class ScoreOfComparator<E> implements Comparator<E> {

    private final ScoreOf<? super E> scoreOf;

    public ScoreOfComparator(ScoreOf<? super E> scoreOf) {
        this.scoreOf = scoreOf;
    }

    @Override
    public int compare(E o1, E o2) {
        // A sorted set built on this comparator keeps only one of several elements with equal
        // scores. Float.compare puts NaN after every other score.
        return Float.compare(scoreOf.scoreOf(o1), scoreOf.scoreOf(o2));
    }
}
