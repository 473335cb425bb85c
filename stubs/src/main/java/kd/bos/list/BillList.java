// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

/** The grid of a list view. */
public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((FormView) view).listSelection();
    }
}
