package app.net;

/**
 * Carries no data and only marks that a task succeeded.
 */
public class UploadResult {
}
