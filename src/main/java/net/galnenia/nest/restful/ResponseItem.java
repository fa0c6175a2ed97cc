/*
 * Pairs one response source with one target: each side has a kind from ResponseSource or
 * ResponseTarget, a name and a resolved PropertyInfo. Everything is plain get and set with no
 * checks except on the names; both name fields start empty and their setters turn null into an
 * empty string, so the name getters never return null.
 */
package net.galnenia.nest.restful;

import net.galnenia.commons.util.PropertyInfo;

public class ResponseItem {
    private ResponseSource source;
    private String sourceName = "";
    private PropertyInfo sourceProperty;
    private ResponseTarget target;
    private String targetName = "";
    private PropertyInfo targetProperty;

    public ResponseSource getSource() {
        return source;
    }

    public void setSource(ResponseSource source) {
        this.source = source;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        // Null is normalised to empty here, so code reading the name can compare it without a null
        // check.
        if (sourceName == null) {
            sourceName = "";
        }
        this.sourceName = sourceName;
    }

    public PropertyInfo getSourceProperty() {
        return sourceProperty;
    }

    public void setSourceProperty(PropertyInfo sourceProperty) {
        this.sourceProperty = sourceProperty;
    }

    public ResponseTarget getTarget() {
        return target;
    }

    public void setTarget(ResponseTarget target) {
        this.target = target;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        // Same null-to-empty rule as setSourceName.
        if (targetName == null) {
            targetName = "";
        }
        this.targetName = targetName;
    }

    public PropertyInfo getTargetProperty() {
        return targetProperty;
    }

    public void setTargetProperty(PropertyInfo targetProperty) {
        this.targetProperty = targetProperty;
    }
}
