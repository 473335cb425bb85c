// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
}
