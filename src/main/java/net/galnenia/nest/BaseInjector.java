/*
 * Holds an ordered list of inject points and applies them to an object one after another, in list
 * order. The list is created lazily, so an injector with no points injects nothing. union merges
 * another injector's points, and contains tells a builder whether a method with a given name and
 * parameter types is already covered.
 */
package net.galnenia.nest;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BaseInjector implements Injector {

    private List<InjectPoint> points;

    public BaseInjector() {
    }

    public BaseInjector(List<InjectPoint> points) {
        // The list is kept as given, so later addPoint calls add to the caller's list.
        this.points = points;
    }

    public void setPoints(List<InjectPoint> points) {
        this.points = points;
    }

    public void addPoint(InjectPoint point) {
        if (points == null) {
            points = new ArrayList<>();
        }
        points.add(point);
    }

    @Override
    public void inject(Object obj, BeanContainer container, Type type, String name) throws Exception {
        if (points != null) {
            for (InjectPoint point : points) {
                point.inject(obj, container, type, name);
            }
        }
    }

    public void union(BaseInjector injector) {
        if (points == null) {
            points = new ArrayList<>();
        }
        for (InjectPoint point : injector.getPoints()) {
            // Duplicates are found with equals; points already present keep their position, and
            // new ones go to the end.
            if (!points.contains(point)) {
                points.add(point);
            }
        }
    }

    public List<InjectPoint> getPoints() {
        List<InjectPoint> points = this.points;
        // Returns the live list, not a copy, so changes to it change this injector.
        return points == null ? Collections.emptyList() : points;
    }

    public boolean contains(Method method) {
        Class<?>[] parameterTypes = null;
        if (points == null) {
            return false;
        }
        for (InjectPoint point : points) {
            if (point instanceof MethodInjectPoint) {
                MethodInjectPoint methodPoint = (MethodInjectPoint) point;
                Method method1 = methodPoint.getMethod();
                // Matches on name and exact parameter types regardless of declaring class, so a
                // superclass method matches the subclass override that is already listed. The
                // argument's parameter types are fetched once, on the first name match.
                if (method1.getName().equals(method.getName())) {
                    if (parameterTypes == null) {
                        parameterTypes = method.getParameterTypes();
                    }
                    if (Arrays.equals(method1.getParameterTypes(), parameterTypes)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
