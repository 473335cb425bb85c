// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control.events;

/** Uploads carry nothing the project reads; implementers override nothing. */
public interface UploadListener {
}
