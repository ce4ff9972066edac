/*
 * Bundle-relative icon paths. Each is used both to load the file and as its key in CoderUIPlugin's
 * image registry.
 */
package io.toro.coder.ui;

/**
 * The plug-in's icons, for {@link CoderUIPlugin#getImage(String)}.
 */
public interface Images {
    String ERROR_OVERLAY = "icons/error_overlay.png";
    String DELETE = "icons/delete.png";
    String ADD = "icons/add.png";
    String DOCUMENTATION = "icons/documentation.png";
    String REFRESH = "icons/refresh.png";
    String WARNING_BIG = "icons/warning_big.png";
    String LOADING = "icons/loading.png";
    String SAVE = "icons/save.png";
    String DATE = "icons/date.png";
}
