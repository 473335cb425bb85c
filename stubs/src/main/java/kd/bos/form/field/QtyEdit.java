// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}
