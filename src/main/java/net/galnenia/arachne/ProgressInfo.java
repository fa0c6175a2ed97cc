/*
 * Describes a named progress state with a percentage and a description; update reports this state
 * to the current request context, and FINISH is the shared finished state with percentage 1.
 */
package net.galnenia.arachne;

import java.io.Serializable;

public interface ProgressInfo extends Serializable {
    public static enum Finish implements ProgressInfo {
        FINISH;

        @Override
        public String getProgressName() {
            return "finish";
        }

        public float getPercentage() {
            return 1;
        }

        public String getDescription() {
            return "finish";
        }
    }

    public static final ProgressInfo FINISH = Finish.FINISH;

    public String getProgressName();

    public float getPercentage();

    public String getDescription();

    public default void update() {
        RequestContext.getContext().updateProgressInfo(this);
    }
}
