/*
 * Stand-in for the Morpho fingerprint sensor and its SDK (a device that cannot be had here). See MorphoDevice for how
 * the sensor takes its input on this machine.
 */
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class TemplateList {
    private final List<Template> templates = new ArrayList<>();

    public void putTemplate(Template template) {
        templates.add(template);
    }

    public int getNbTemplate() {
        return templates.size();
    }

    public Template getTemplate(int index) {
        return templates.get(index);
    }
}
