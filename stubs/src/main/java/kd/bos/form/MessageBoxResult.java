// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form;

/** OK and Yes both answer Yes; Cancel and No answer Cancel and No. */
public enum MessageBoxResult {
    Yes, No, Cancel
}
