/*
 * Callback for upload progress: the bytes written so far and the total bytes.
 */
package eu.quatavan.rest.model.file;

public interface ProgressListener
{
    void onProgress(long current, long max);
}
