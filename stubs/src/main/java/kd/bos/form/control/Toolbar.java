// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control;

public class Toolbar extends Control {
}
