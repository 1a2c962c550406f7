/*
 * Builds SVG markup for script and service task stencil items. Each public method loads a
 * classpath template through generate and fills it with MessageFormat: placeholder {0} takes the
 * hex colour, and in the custom icon variants {1} takes the context root and {2} the image id.
 * Because MessageFormat is used, single quotes in a template act as quoting and braces mark
 * placeholders. Each call reads the template again; nothing is cached.
 */
package com.welvaren.util;

import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StencilItemSvgUtil {

    private static final Logger log = LoggerFactory.getLogger(StencilItemSvgUtil.class);

    /**
     * Template files are loaded from the classpath, relative to its root.
     */
    private static final String SERVICE_TASK_TEMPLATE_PATH = "stencilset-svg/servicetask-template.svg";
    private static final String SERVICE_TASK_NO_MULTIINSTANCE_TEMPLATE_PATH = "stencilset-svg/servicetask-no-multiinstance-template.svg";
    private static final String SERVICE_TASK_WITH_CUSTOM_ICON_TEMPLATE_PATH = "stencilset-svg/servicetask-with-custom-icon-template.svg";
    private static final String SERVICE_TASK_NO_MULTIINSTANCE_WITH_CUSTOM_ICON_TEMPLATE_PATH = "stencilset-svg/servicetask-no-multiinstance-with-custom-icon-template.svg";
    private static final String SCRIPT_TASK_TEMPLATE_PATH = "stencilset-svg/scripttask-template.svg";
    private static final String SCRIPT_TASK_WITH_CUSTOM_ICON_TEMPLATE_PATH = "stencilset-svg/scripttask-with-custom-icon-template.svg";

    public static String generateServiceTaskSvgWithCustomBackgroundColor(String hex) {
        String svg = generate(hex, SERVICE_TASK_TEMPLATE_PATH);
        return MessageFormat.format(svg, hex);
    }

    public static String generateServiceTaskNoMultiInstanceSvgWithCustomBackgroundColor(String hex) {
        String svg = generate(hex, SERVICE_TASK_NO_MULTIINSTANCE_TEMPLATE_PATH);
        return MessageFormat.format(svg, hex);
    }

    public static String generateServiceTaskWithCustomIconAndBackgroundColor(String hex, String imageId, String contextRoot) {
        String svg = generate(hex, SERVICE_TASK_WITH_CUSTOM_ICON_TEMPLATE_PATH);
        // The argument order differs from the parameter order: contextRoot fills {1} and imageId
        // fills {2}.
        return MessageFormat.format(svg, hex, contextRoot, imageId);
    }

    public static String generateServiceTaskNoMultiInstanceWithCustomIconAndBackgroundColor(String hex, String imageId, String contextRoot) {
        String svg = generate(hex, SERVICE_TASK_NO_MULTIINSTANCE_WITH_CUSTOM_ICON_TEMPLATE_PATH);
        return MessageFormat.format(svg, hex, contextRoot, imageId);
    }

    public static String generateScriptTaskSvgWithCustomBackgroundColor(String hex) {
        String svg = generate(hex, SCRIPT_TASK_TEMPLATE_PATH);
        return MessageFormat.format(svg, hex);
    }

    public static String generateScriptTaskSvgWithCustomIconAndBackgroundColor(String hex, String imageId, String contextRoot) {
        String svg = generate(hex, SCRIPT_TASK_WITH_CUSTOM_ICON_TEMPLATE_PATH);
        return MessageFormat.format(svg, hex, contextRoot, imageId);
    }

    /**
     * Reads the whole template as a string. Any exception while reading, including a path that is
     * not on the classpath, is logged and rethrown as a RuntimeException naming the template. The
     * stream is closed in every case.
     */
    private static String generate(String hex, String template) {
        InputStream svgInputStream = StencilItemSvgUtil.class.getClassLoader().getResourceAsStream(template);
        try {
            return IOUtils.toString(svgInputStream);
        } catch (Exception e) {
            log.error("Could not read svg " + template, e);
            throw new RuntimeException("Could not read svg " + template);
        } finally {
            IOUtils.closeQuietly(svgInputStream);
        }
    }

}
