package app.net;

/**
 * Carries no data and only marks that a task finished.
 */
public class UploadResult {
}
