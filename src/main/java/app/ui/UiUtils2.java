package app.ui;

/**
 * The same helpers as UiUtils, under the name most screens import.
 */
public class UiUtils2 extends UiUtils {
}
