/*
 * Stand-in for Aspose.Words' ReportingEngine (a commercial library that no registry serves). It
 * fills only value tags "<<[path]>>", where the path starts with a data source name (or a field of
 * an unnamed IDataRecord / a property of an unnamed object) and follows getters, map keys and
 * calls with one text argument, e.g. "<<[auditInfo.taskName]>>" or "<<[variables.get("name")]>>",
 * and "<<foreach [e in path]>> ... <</foreach>>" loops over an Iterable within one paragraph (nested
 * too), whose body is filled once per item with the item as the data source "e". Other tags (if,
 * image, ...) are removed.
 */
package com.aspose.words;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aspose.words.net.System.Data.IDataRecord;

/**
 * This stub carries on where Aspose.Words would stop the build with an exception: a path that
 * resolves to nothing is filled with empty text, and a foreach without its closing tag runs to the
 * end of the paragraph.
 */
public class ReportingEngine {

    private static final Pattern TAG = Pattern.compile("<<(\\[(.*?)\\])?[^<>]*>>");
    private static final Pattern LOOP = Pattern.compile("<<foreach \\[(\\w+) in ([^\\]]*)\\]>>|<</foreach>>");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\(\"([^\"]*)\"\\)");
    private static final Object MISSING = new Object();

    static boolean useReflectionOptimization = true;

    /**
     * The flag is stored but read nowhere in this stub, so it changes nothing; Aspose.Words uses
     * it to choose how it reaches the members of data objects.
     */
    public static void setUseReflectionOptimization(boolean useReflectionOptimization) {
        ReportingEngine.useReflectionOptimization = useReflectionOptimization;
    }

    public void buildReport(Document document, Object dataSource) {
        buildReport(document, new Object[] { dataSource }, new String[] { null });
    }

    public void buildReport(Document document, Object dataSource, String dataSourceName) {
        buildReport(document, new Object[] { dataSource }, new String[] { dataSourceName });
    }

    public void buildReport(Document document, Object[] dataSources, String[] dataSourceNames) {
        document.replaceText(text -> fill(text, dataSources, dataSourceNames != null ? dataSourceNames : new String[dataSources.length]));
    }

    /** Expands the first loop (its body per item, the item's name first), then fills the rest. */
    private String fill(String text, Object[] dataSources, String[] dataSourceNames) {
        Matcher loop = LOOP.matcher(text);
        if (!loop.find() || loop.group(1) == null) {
            return fillValues(text, dataSources, dataSourceNames);
        }
        int start = loop.start(), bodyStart = loop.end(), depth = 1;
        String name = loop.group(1);
        Object items = resolve(loop.group(2).trim(), dataSources, dataSourceNames);
        while (depth > 0 && loop.find()) {
            depth += loop.group(1) != null ? 1 : -1;
        }
        String body = text.substring(bodyStart, depth == 0 ? loop.start() : text.length()), rest = depth == 0 ? text.substring(loop.end()) : "";
        StringBuilder result = new StringBuilder(fillValues(text.substring(0, start), dataSources, dataSourceNames));
        for (Object item : items instanceof Iterable ? (Iterable<?>) items : Collections.emptyList()) {
            Object[] sources = new Object[dataSources.length + 1];
            String[] names = new String[sources.length];
            sources[0] = item;
            names[0] = name;
            System.arraycopy(dataSources, 0, sources, 1, dataSources.length);
            System.arraycopy(dataSourceNames, 0, names, 1, dataSources.length);
            result.append(fill(body, sources, names));
        }
        return result.append(fill(rest, dataSources, dataSourceNames)).toString();
    }

    private String fillValues(String text, Object[] dataSources, String[] dataSourceNames) {
        Matcher matcher = TAG.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = "";
            if (matcher.group(2) != null) {
                Object resolved = resolve(matcher.group(2).trim(), dataSources, dataSourceNames);
                value = resolved != null && resolved != MISSING ? resolved.toString() : "";
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private Object resolve(String path, Object[] dataSources, String[] dataSourceNames) {
        String[] segments = path.split("\\.");
        Object current = MISSING;
        for (int i = 0; i < dataSources.length && current == MISSING; i++) {
            String name = dataSourceNames != null && i < dataSourceNames.length ? dataSourceNames[i] : null;
            if (name != null) {
                current = name.equals(segments[0]) ? dataSources[i] : MISSING;
            } else {
                current = property(dataSources[i], segments[0]);
            }
        }
        for (int i = 1; i < segments.length && current != MISSING && current != null; i++) {
            current = property(current, segments[i]);
        }
        return current;
    }

    private Object property(Object object, String name) {
        if (object == null) {
            return MISSING;
        }
        Matcher call = CALL.matcher(name);
        if (call.matches()) {
            try {
                return object.getClass().getMethod(call.group(1), String.class).invoke(object, call.group(2));
            } catch (Exception e) {
                return MISSING;
            }
        }
        if (object instanceof IDataRecord) {
            IDataRecord record = (IDataRecord) object;
            for (int i = 0; i < record.getFieldCount(); i++) {
                if (name.equals(record.getName(i))) {
                    return record.getValue(i);
                }
            }
            return MISSING;
        }
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            return map.containsKey(name) ? map.get(name) : MISSING;
        }
        String methodName = name.endsWith("()") ? name.substring(0, name.length() - 2) : null;
        String capitalized = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String candidate : new String[] { methodName, "get" + capitalized, "is" + capitalized }) {
            if (candidate == null) {
                continue;
            }
            try {
                Method method = object.getClass().getMethod(candidate);
                return method.invoke(object);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (Exception e) {
                return MISSING;
            }
        }
        return MISSING;
    }
}
