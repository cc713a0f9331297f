/*
 * Builds a label for an export source as a path of up to three parts (root, first level and second
 * level), in plain text or as a StyledString. Every getter reads the source at call time, so the
 * label follows later changes to its names.
 */
package t3.eldanex.gui.intellishell.model;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import t3.utils.StyleUtils;
import t3.utils.export.ExportLabel;
import t3.utils.export.source.ExportSource;

public class SourceLabel implements ExportLabel {


    // Field name is looked up by name in IntelliShellScriptJob.registerConverters
    final private ExportSource Mk;

    public SourceLabel(ExportSource source) {
        this.Mk = source;
    }


    @Override
    public String describe() {


        // Parts are joined with " > ", and the second level is shown only after a non-blank first
        // level: root "local", first "shop" and second "orders" give "local > shop > orders",
        // while a blank first level gives just "local".
        StringBuilder description = new StringBuilder(getRootName());

        if(StringUtils.isNotBlank(getFirstLevel())) {
            description.append(" > ")
                    .append(getFirstLevel());

            if (StringUtils.isNotBlank(getSecondLevel())) {
                description.append(" > ")
                        .append(getSecondLevel())
                ;
            }
        }
        return description.toString();
    }


    @Override
    public StyledString getStyledText() {
        // Same layout; the root stays unstyled and each level gets the style string its source
        // supplies.
        StyledString description = new StyledString(getRootName());

        if(StringUtils.isNotBlank(getFirstLevel())) {
            description = description.append(" > ")
                    .append(StyleUtils.toStyledString(getFirstLevel() , getFirstLevelStyle()));

            if (StringUtils.isNotBlank(getSecondLevel())) {
                description = description.append(" > ")
                        .append(StyleUtils.toStyledString(getSecondLevel() , getSecondLevelStyle()));
            }
        }
        return description;
    }


    @Override
    public String getFirstLevel() {
        return Mk.getFirstLevelName();
    }

    @Override
    public String getSecondLevel() {
        return Mk.getSecondLevelName();
    }

    @Override
    public String getFirstLevelStyle() {
        return Mk.getFirstLevelStyle();
    }

    @Override
    public String getSecondLevelStyle() {
        return Mk.getSecondLevelStyle();
    }

    @Override
    public String getRootName() {
        return Mk.getRootName();
    }
}
